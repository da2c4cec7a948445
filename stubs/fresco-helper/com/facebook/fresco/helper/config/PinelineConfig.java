// Stand-in for fresco-helper's PinelineConfig (the library is not served): hands on to Fresco's own ImagePipelineConfig
// builder. Fresco's native libraries are not loaded on this host, so the pipeline keeps images in Java buffer memory
// with Fresco's native code off.
package com.facebook.fresco.helper.config;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

public class PinelineConfig {
    /** The flag of the original (a network-stack choice) is not used: Fresco's default fetcher serves both. */
    public static ImagePipelineConfig.Builder getInstance(Context context, boolean flag) {
        return ImagePipelineConfig.newBuilder(context.getApplicationContext())
                .setDownsampleEnabled(true)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true);
    }
}
