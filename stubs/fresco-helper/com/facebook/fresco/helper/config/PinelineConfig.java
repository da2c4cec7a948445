// Stand-in for fresco-helper's PinelineConfig (the library is not served): hands on to Fresco's own ImagePipelineConfig builder.
package com.facebook.fresco.helper.config;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipelineConfig;

public class PinelineConfig {
    /** The flag of the original (a network-stack choice) is not used: Fresco's default fetcher serves both. */
    public static ImagePipelineConfig.Builder getInstance(Context context, boolean flag) {
        return ImagePipelineConfig.newBuilder(context.getApplicationContext()).setDownsampleEnabled(true);
    }
}
