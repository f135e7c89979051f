/*
 * Builds a layer that contains child layers and drives them as one group. The constructor creates
 * a child for each layer model, attaches matte layers to the layers they mask, and links each
 * child to its parent by id. When drawing, children are clipped to the precomposition bounds and
 * can be composited offscreen so that a shared alpha is applied once. Progress is remapped through
 * time remapping, start offset and time stretch before it is passed to every child.
 */
package com.bytedance.adsdk.lottie.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.LongSparseArray;

import com.bytedance.adsdk.lottie.LottieComposition;
import com.bytedance.adsdk.lottie.LottieDrawable;
import com.bytedance.adsdk.lottie.LottieTrace;
import com.bytedance.adsdk.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.bytedance.adsdk.lottie.model.animatable.AnimatableFloatValue;
import com.bytedance.adsdk.lottie.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CompositionLayer extends BaseLayer {
    /**
     * Draw order list: index 0 is drawn last, so it ends up on top; layers used only as mattes are
     * not in it.
     */
    private final List<BaseLayer> layers = new ArrayList<>();
    private final RectF tmpBounds = new RectF();
    private final RectF clipBounds = new RectF();
    private final Paint layerPaint = new Paint();
    private boolean clipToBounds = true;

    private BaseKeyframeAnimation<Float, Float> timeRemapAnimation;

    public CompositionLayer(LottieDrawable lottieDrawable, Layer layer, List<Layer> layerModels, LottieComposition composition, Context appContext) {
        super(lottieDrawable, layer);
        AnimatableFloatValue timeRemapping = layer.getTimeRemapping();
        if (timeRemapping != null) {
            // The animation is registered and listened to, so changes to the remapped time trigger
            // updates on this layer.
            this.timeRemapAnimation = timeRemapping.createAnimation();
            this.addAnimation(this.timeRemapAnimation);
            this.timeRemapAnimation.addUpdateListener(this);
        } else {
            this.timeRemapAnimation = null;
        }

        LongSparseArray<BaseLayer> layerMap = new LongSparseArray<>(composition.getLayers().size());
        BaseLayer mattedLayer = null;

        // Models are read from last to first and each kept layer is inserted at the front, so the
        // list keeps model order. When a layer has an ADD or INVERT matte, the next layer created
        // becomes its matte and is not drawn on its own. For example, models [A, B(ADD)] give
        // layers [B] with A as B's matte. A null result from forModel is skipped and leaves a
        // pending matte for the following model.
        for(int i = layerModels.size() - 1; i >= 0; --i) {
            Layer model = layerModels.get(i);
            BaseLayer baseLayer = forModel(this, model, lottieDrawable, composition, appContext);
            if (baseLayer != null) {
                layerMap.put(baseLayer.getLayerModel().getId(), baseLayer);
                if (mattedLayer != null) {
                    mattedLayer.setMatteLayer(baseLayer);
                    mattedLayer = null;
                } else {
                    this.layers.add(0, baseLayer);
                    if (model != null) {
                        Layer.MatteType matteType = model.getMatteType();
                        if (matteType != null) {
                            switch(matteType) {
                                case ADD:
                                case INVERT:
                                    mattedLayer = baseLayer;
                                    break;
                                default:
                                    mattedLayer = null;
                            }
                        }
                    }
                }
            }
        }

        // Parents are linked in a second pass, after every layer exists, so a parent id can refer
        // to any model, including a matte layer. Layers with a repeated id overwrite earlier ones
        // in the map.
        for(int i = 0; i < layerMap.size(); ++i) {
            BaseLayer baseLayer = layerMap.get(layerMap.keyAt(i));
            if (baseLayer != null) {
                BaseLayer parentLayer = layerMap.get(baseLayer.getLayerModel().getParentId());
                if (parentLayer != null) {
                    baseLayer.setParentLayer(parentLayer);
                }
            }
        }
    }

    public void setClipToBounds(boolean clipToBounds) {
        this.clipToBounds = clipToBounds;
    }

    @Override
    public void setVisibleRecursive(boolean visible) {
        super.setVisibleRecursive(visible);
        for (BaseLayer layer : this.layers) {
            layer.setVisibleRecursive(visible);
        }
    }

    @Override
    public void drawLayer(Canvas canvas, Matrix parentMatrix, int parentAlpha) {
        super.drawLayer(canvas, parentMatrix, parentAlpha);
        LottieTrace.beginSection("CompositionLayer#draw");
        this.clipBounds.set(0.0F, 0.0F, this.layerModel.getPreCompWidth(), this.layerModel.getPreCompHeight());
        parentMatrix.mapRect(this.clipBounds);
        // Offscreen drawing is used only when it changes the result: several children and partial
        // alpha. Children are then drawn at full alpha and the whole group is blended once with
        // parentAlpha, so overlapping children do not show through one another.
        boolean drawOffscreen = this.lottieDrawable.isApplyingOpacityToLayersEnabled() && this.layers.size() > 1 && parentAlpha != 255;
        if (drawOffscreen) {
            this.layerPaint.setAlpha(parentAlpha);
            Utils.saveLayerCompat(canvas, this.clipBounds, this.layerPaint);
        } else {
            canvas.save();
        }

        for (int i = this.layers.size() - 1; i >= 0; --i) {
            // Clipping is skipped only for a layer named "__container" when clipToBounds is false;
            // a clip that leaves nothing visible skips that child.
            if (this.clipToBounds || !"__container".equals(this.layerModel.getName())) {
                if (!this.clipBounds.isEmpty()) {
                    if (!canvas.clipRect(this.clipBounds)) {
                        continue;
                    }
                }
            }

            BaseLayer layer = this.layers.get(i);
            int childAlpha = drawOffscreen ? 255 : parentAlpha;
            layer.draw(canvas, parentMatrix, childAlpha);
        }

        // Restores the state saved by either the offscreen save or canvas.save above.
        canvas.restore();
        LottieTrace.endSection("CompositionLayer#draw");
    }

    @Override
    public void getBounds(RectF outBounds, Matrix parentMatrix, boolean applyParents) {
        super.getBounds(outBounds, parentMatrix, applyParents);

        for (int i = this.layers.size() - 1; i >= 0; --i) {
            // Reset for each child so that bounds left over from a previous child are not merged
            // in.
            this.tmpBounds.set(0.0F, 0.0F, 0.0F, 0.0F);
            this.layers.get(i).getBounds(this.tmpBounds, this.identityMatrix, true);
            outBounds.union(this.tmpBounds);
        }
    }

    /**
     * Returns the live list, so changes made by callers alter what is drawn.
     */
    public List<BaseLayer> getLayers() {
        return this.layers;
    }

    @Override
    public void setProgress(float progress) {
        super.setProgress(progress);
        if (this.timeRemapAnimation != null) {
            float durationFrames = this.lottieDrawable.getComposition().getDurationFrames() + 0.01F;
            float startFrame = this.layerModel.getComposition().getStartFrame();
            // With remapping, progress is replaced outright. For example, a value of 0.5 with 120
            // duration frames, start frame 0 and 30 fps gives 15 / 120.01, about 0.125.
            progress = (this.timeRemapAnimation.getValue() * this.layerModel.getComposition().getFrameRate() - startFrame) / durationFrames;
        }

        if (this.timeRemapAnimation == null) {
            // The start offset applies only without remapping, because the remapped value already
            // gives an absolute position.
            progress -= this.layerModel.getStartProgress();
        }

        // Zero stretch is skipped to avoid dividing by zero, and the root "__container" layer is
        // never stretched. For example, progress 0.6 with stretch 2 gives 0.3.
        if (this.layerModel.getTimeStretch() != 0.0F && !"__container".equals(this.layerModel.getName())) {
            progress /= this.layerModel.getTimeStretch();
        }

        for (int i = this.layers.size() - 1; i >= 0; --i) {
            this.layers.get(i).setProgress(progress);
        }
    }
}
