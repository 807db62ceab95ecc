/*
 * Blurs images loaded through Picasso by running RenderScript's intrinsic blur at its maximum
 * radius on a copy of each source bitmap.
 */
package com.obletec.howler.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import com.squareup.picasso.Transformation;

/**
 * 使用RenderScript做模糊处理
 */
public class BlurTransform implements Transformation {

    private RenderScript renderScript;

    public BlurTransform(Context context) {
        // One RenderScript context is created per transform and reused for every bitmap it
        // handles.
        renderScript = RenderScript.create(context);
    }

    public Bitmap transform(Bitmap source) {
        // The blurred pixels end up in this separate bitmap, so the source can be recycled
        // afterwards.
        Bitmap bitmap = Bitmap.createBitmap(source);

        Allocation allocationIn = Allocation.createFromBitmap(renderScript, source, Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SHARED);
        Allocation allocationOut = Allocation.createTyped(renderScript, allocationIn.getType());

        // 申请脚本
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        theIntrinsic.setInput(allocationIn);
        //  设置模糊的范围 半径为[0,25]
        theIntrinsic.setRadius(25f);
        // Perform the Renderscript
        theIntrinsic.forEach(allocationOut);


        allocationOut.copyTo(bitmap);
        // recycle the original bitmap
        if (bitmap != source) {
            // Picasso expects a transformation to recycle its input when it returns a different
            // bitmap; if createBitmap handed back the source itself, it must stay alive.
            source.recycle();
        }

        return bitmap;
    }

    @Override
    public String key() {
        // Picasso puts this key into its cache key, so every BlurTransform instance counts as the
        // same transformation.
        return "blur";
    }
}
