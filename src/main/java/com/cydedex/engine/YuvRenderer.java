/*
 * Draws planar YUV frames on a GLSurfaceView. It uploads the Y, U and V planes into three
 * single-channel textures, and a fragment shader converts them to RGB on a quad that fills the
 * viewport. A caller first sizes the renderer with setSize or allocateBuffers, then pushes frames
 * through updateFrame. onDrawFrame, on the GL thread, copies the latest planes into the textures
 * and draws them. The three direct ByteBuffers, their sizes and hasFrame are shared by the frame
 * producer, the GL thread and toBitmap. Buffer reads and writes happen under bufferLock. toBitmap
 * copies the current planes out and passes them to ClientCore.Yuv2Rgb32 to fill a bitmap.
 */
package com.cydedex.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.draralia.ClientCore;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class YuvRenderer implements GLSurfaceView.Renderer {

	
	/** Shader code that converts the Y, U and V planes to RGB */
	private static final String VERTEX_SHADER = 
			  "attribute vec4 aPosition;\n"
			+ "attribute vec2 TexCoordIn;\n"
			+ "varying vec2 TexCoordOut;\n"
			+ "void main() {\n"
			+ "  gl_Position = aPosition;\n"
			+ "  TexCoordOut = TexCoordIn;\n"
			+ "}\n";

	/**
	 * The shader reads each plane from the red channel, where a luminance texture places its byte.
	 * It shifts U and V down by 0.5 so they center on zero, then multiplies by a column-major
	 * mat3, whose first column (1,1,1) adds Y to each of R, G and B. Example: Y=0.5 with U=V=0.5
	 * gives chroma 0, so rgb = (0.5, 0.5, 0.5), a mid grey.
	 */
	private static final String FRAGMENT_SHADER =
			"varying lowp vec2 TexCoordOut;\n"
			+" uniform sampler2D SamplerY;\n"
			+"uniform sampler2D SamplerU;\n"
			+"uniform sampler2D SamplerV;\n"
			+" void main(){\n"
			+" mediump vec3 yuv;\n"
			+"lowp vec3 rgb;\n"
			+" yuv.x = texture2D(SamplerY, TexCoordOut).r;\n"
			+"yuv.y = texture2D(SamplerU, TexCoordOut).r - 0.5;\n"
			+" yuv.z = texture2D(SamplerV, TexCoordOut).r - 0.5;\n"
			+" rgb = mat3( 1,       1,         1,\n"
			+"0,       -0.39465,  2.03211,\n"
			+"1.13983, -0.58060,  0) * yuv;\n"
			+"gl_FragColor = vec4(rgb, 1);\n"
			+ "}\n";
	
    /**
     * Stays 0 when compiling or linking fails, and onSurfaceCreated then skips creating locations,
     * VBOs and textures.
     */
    private int    program;                                           // Identifier for the program

    private int    positionLocation;                                  // Vertices
    private int    texCoordLocation;                                  // Texture Coordinates
    /**
     * onDrawFrame points these sampler uniforms at texture units 0, 1 and 2.
     */
    public  int    yLocation;                                         // Sampler location for Y
    public  int    uLocation;                                         // Sampler location for U
    public  int    vLocation;                                         // Sampler location for V
    
    /**
     * Each array holds one texture name. All three stay null until onSurfaceCreated generates
     * them, and createTextures returns early while textureY is null.
     */
    public  int[]  textureU  = null;                                  // Texture objects for u v y
    public  int[]  textureV  = null;                                  //
    public  int[]  textureY  = null;                                  //
    /**
     * The luma plane size set by allocateBuffers. onDrawFrame uploads with it, and toBitmap passes
     * it to the conversion as the source size.
     */
    public  int    width  = 0;                                        // Texture width
    public  int    height = 0;                                        // Texture height
    /**
     * Half the luma size, rounded down by the shift, e.g. 641x481 gives 320x240.
     */
    public  int    chromaWidth = 0;
    public  int    chromaHeight = 0;
    /**
     * Index 0 holds the quad positions and index 1 the texture coordinates, both filled in
     * onSurfaceCreated.
     */
    public  int[]  vertexBuffers;                                     // Buffers for vertex positions and texture coordinates
    /**
     * Set in allocateBuffers as width*height bytes, e.g. 640x480 gives 307200. chromaSize is a
     * quarter of that, 76800, which equals 320*240.
     */
    public  int    ySize;                                             // Size of texture buffer
    public  int    chromaSize;                                        // Size of texture buffer
    /**
     * The buffers are direct so glTexSubImage2D can read them. Their positions are kept at 0
     * between calls, so each upload, put and get starts at the first byte of the plane.
     */
    private ByteBuffer bufferY;                                       // Buffers for Y, U and V data
    private ByteBuffer bufferU;
    private ByteBuffer bufferV;
    
    private FloatBuffer vertexCoords;
    private FloatBuffer texCoords;
    public boolean surfaceCreated = false;
    /**
     * Becomes true only after updateFrame has written all three planes, and allocateBuffers resets
     * it. While it is false, onDrawFrame and toBitmap do nothing.
     */
    private boolean hasFrame = false;
    private final Object bufferLock = new Object();
    

    /**
     * Stored with a top-left origin. It is turned into GL's bottom-left origin with surfaceHeight
     * before it is passed to glViewport.
     */
    private Rect viewport = new Rect(0, 0, 0, 0);
    private int surfaceHeight = 0;
    
    public YuvRenderer(Context context)
    {
        // 4 vertices x 2 floats x 4 bytes = 32 bytes. The order (bottom-left, bottom-right,
        // top-left, top-right) is the one a triangle strip needs to cover clip space with two
        // triangles.
        vertexCoords = ByteBuffer.allocateDirect(4*2*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexCoords.put(new float[] {
                -1.0f, -1.0f,
                1.0f, -1.0f,
                -1.0f,  1.0f,
                1.0f,  1.0f,
        }).position(0);
        
        // The t axis is flipped against the positions. The top vertex gets t=0, where the first
        // uploaded row lands, so the first row of each plane shows at the top of the viewport.
        texCoords = ByteBuffer.allocateDirect(4*2*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoords.put(new float[] {
                0.0f,  1.0f,
                1.0f,  1.0f,
                0.0f,  0.0f,
                1.0f,  0.0f,
        }).position(0);
        
        
    }
    
    /**
     * Returns 0 if either shader fails to compile or the link fails, otherwise the linked program
     * name.
     */
    private int createProgram(String vertexShader, String pixelShader) {
        int vertexShaderHandle = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        if (vertexShaderHandle == 0) {
            return 0;
        }
        
        int pixelShaderHandle = compileShader(GLES20.GL_FRAGMENT_SHADER, pixelShader);
        if (pixelShaderHandle == 0) {
            return 0;
        }

        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShaderHandle);
            checkGlError("glAttachShader");
            GLES20.glAttachShader(program, pixelShaderHandle);
            checkGlError("glAttachShader");
            GLES20.glLinkProgram(program);
            
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // A program that fails to link is deleted, and 0 goes back to onSurfaceCreated so it
            // skips the rest of its setup.
            if (linkStatus[0] != GLES20.GL_TRUE) {
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        
        return program;
    }

    /**
     * Returns 0 when glCreateShader fails or the compile status is false. A failed shader is
     * deleted before returning.
     */
    private int compileShader(int shaderType, String source) {
		int shaderHandle = GLES20.glCreateShader(shaderType);
		if(shaderHandle != 0) {
			GLES20.glShaderSource(shaderHandle, source);
			GLES20.glCompileShader(shaderHandle);

			int[] compileStatus = new int[1];
			GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
			
			 if (compileStatus[0] == 0)
			 {
				 GLES20.glDeleteShader(shaderHandle);
				 shaderHandle = 0;
			 }
		}
		
		return shaderHandle;
	}
    
    
    /**
     * Allocates storage with no data for each texture: Y at full size on unit 0, U and V at half
     * width and half height on units 1 and 2, all with linear filtering and edge clamping. It
     * makes GL calls, so the renderer's context must be current. GL errors raised through
     * checkGlError are caught and printed here.
     */
    private void createTextures(int width, int height)
    {
    	try {
    		if(textureY == null)
            	return;
            // These unit numbers must match the values onDrawFrame passes to glUniform1i for
            // SamplerY, SamplerU and SamplerV.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            checkGlError("glActiveTexture");        
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureY[0]);
            // Create linear filtered texture
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);
            checkGlError("1");
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            checkGlError("2");
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            checkGlError("3");
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            checkGlError("4");
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            checkGlError("mDataY");
    
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureU[0]);
    
            // Half of each dimension, e.g. 1280x720 gives 640x360, which matches the chromaWidth
            // and chromaHeight used for the uploads.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width >> 1, height >> 1, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            checkGlError("mDataU");
            
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureV[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width >> 1, height >> 1, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
    
            checkGlError("mDataV");
		} catch (Exception e) {
			e.printStackTrace();
		}
       
    }
    
    /**
     * Throws on the first pending GL error it reads. The message joins the op label with the
     * numeric error code.
     */
    private void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(op + ": glError " + error);
        }
    }

    /**
     * Width and height above zero pick the bitmap size; otherwise the frame size is used. It
     * returns null when there is no frame, when a plane holds fewer bytes than expected, when the
     * copy fails and no backing array exists, or when the conversion returns 1.
     */
    public Bitmap toBitmap(int width, int height){
		if(bufferY==null ||  hasFrame==false)
    		return null;
    	
    	
        int w,h;
        // The conversion result that counts as failure.
        int yuv = 1;
        if(width > 0 && height > 0){
            w = width;
            h = height;
        }else{
            w = this.width;
            h = this.height;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        if(bitmap == null)
            return bitmap;
        byte[] mData = null,uData=null,vData=null;
        try {
            synchronized (bufferLock) {
		// Positions are kept at 0, so remaining() is the limit. This check makes sure each bulk
		// get below finds ySize or chromaSize bytes.
		if(bufferY.remaining()<ySize || bufferU.remaining()<chromaSize || bufferV.remaining()<chromaSize)
			return null;
            try {
            	mData = new byte[ySize];
            	uData = new byte[chromaSize];
            	vData = new byte[chromaSize];
            	// The gets advance each position, so the positions are set back to 0 afterwards.
            	// Otherwise onDrawFrame's uploads and the next updateFrame would start mid-plane.
            	bufferY.get(mData, 0, ySize);
            	bufferU.get(uData, 0,chromaSize);
            	bufferV.get(vData, 0, chromaSize);
				bufferY.position(0);
				bufferU.position(0);
				bufferV.position(0);
        	} catch (Exception e) {
        		e.printStackTrace();
        		bufferY.position(0);
        		bufferU.position(0);
        		bufferV.position(0);
        		if (!bufferY.hasArray() || !bufferU.hasArray() || !bufferV.hasArray())
        			return null;
        		// Fall back to the buffers' backing arrays
    			mData = bufferY.array();
            	uData = bufferU.array();
            	vData = bufferV.array();
			}
            }
        } catch (Throwable t) {
            // The conversion is still attempted before the failure is passed on
            try {
                ClientCore.Yuv2Rgb32(mData, uData, vData, this.width, this.height, bitmap, w, h);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            throw t;
        }
        try {
            // 数据处理
        	if(ClientCore.Yuv2Rgb32(mData, uData, vData, this.width, this.height, bitmap, w, h) == yuv){
        		return null;
        	}
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }
    
    
    
    /**
     * Sizes the CPU buffers first, then the GL textures. Exceptions from either step are dropped
     * without a log. createTextures only affects GL when the renderer's context is current on the
     * calling thread and the textures already exist.
     */
    public void setSize(int width, int height)
    {
        try {
			allocateBuffers(width, height);
			createTextures(width, height);
        	
		} catch (Exception e) {
		}

    }
    
    /**
     * Copies exactly ySize bytes from y and chromaSize bytes from each of u and v. It does nothing
     * before allocateBuffers has run. An array that is too short throws IndexOutOfBoundsException,
     * which is printed. Because hasFrame is set only after the last put, a partly copied frame
     * never turns it on.
     */
    public void updateFrame(byte[] y, byte[] u, byte [] v) {
        if (bufferY != null && bufferY.capacity() >= ySize) {
                // YUV
                try {
                  synchronized (bufferLock) {
                        // The position is reset before each put so the write starts at byte 0, and
                        // after it so readers also start at byte 0.
                        bufferY.position(0);
                        bufferY.put(y, 0, ySize).position(0);
                        bufferU.position(0);
                        bufferU.put(u, 0, chromaSize).position(0);
                        bufferV.position(0);
                        bufferV.put(v, 0, chromaSize).position(0);
                        hasFrame = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }
    
    /**
     * Replaces all three buffers for a new size and clears hasFrame so that no earlier frame is
     * read at the new size. Example: 640x480 gives a 307200-byte Y buffer and two 76800-byte
     * chroma buffers.
     */
    public void allocateBuffers(int width, int height)
    {
        synchronized (bufferLock) {
        this.width = width;
        this.height = height;
        this.chromaWidth = width >> 1;
        this.chromaHeight = height >> 1;
        ySize = width * height;
        chromaSize = ySize >>2;

        // If the Y allocation below throws, bufferY stays null, and updateFrame, toBitmap and
        // onDrawFrame then return without drawing or copying.
        bufferY = null;
        bufferU = null;
        bufferV = null;
        hasFrame = false;
        
        // Direct buffers for the Y, U and V planes
        bufferY = ByteBuffer.allocateDirect(ySize).order(ByteOrder.nativeOrder());
        // This is the same lock that updateFrame and onDrawFrame take.
        synchronized (bufferLock) {
            bufferY.position(0);
            // Java monitors are reentrant, so entering this block on the lock the thread already
            // holds does not block.
            bufferU = ByteBuffer.allocateDirect(chromaSize).order(ByteOrder.nativeOrder());
            bufferU.position(0);
            bufferV = ByteBuffer.allocateDirect(chromaSize).order(ByteOrder.nativeOrder());
            bufferV.position(0);
        }
        }

    }
    
    /**
     * Runs on the GL thread. It returns before any GL call until a frame exists, then uploads all
     * three planes under bufferLock so updateFrame cannot change them mid-upload.
     */
    @Override
    public void onDrawFrame(GL10 gl) 
    {
        try {
	        // 如果还未有数据 不进行绘制
            if(bufferY == null || !hasFrame)
        	return;
        	
        if (surfaceCreated == true && viewport != null) {
                synchronized (bufferLock) {
                    // Example: a viewport Rect(0, 100, 640, 580) on a surface 1000 pixels high
                    // gives y = 1000 - 580 = 420 and a height of 480.
                    GLES20.glViewport(viewport.left, surfaceHeight - viewport.bottom, viewport.width(), viewport.height());

                    // clear Screen
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    GLES20.glUseProgram(program);
                    checkGlError("glUseProgram");
                    
                    
                    // Set the alignment to 1 for NPOT textures
                    GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);                    
                    // Bind the texture
                    // Y
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureY[0]);
                    checkGlError("32");
                    // Reads width*height bytes from bufferY starting at its position, which is why
                    // the buffers are kept at position 0.
                    GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, bufferY);
                    checkGlError("31");
                    GLES20.glUniform1i(yLocation, 0);
                    checkGlError("3");
                    // U
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureU[0]);
                    GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, chromaWidth, chromaHeight, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, bufferU);
                    // Set the uniform to use the texture
                    GLES20.glUniform1i(uLocation, 1);
                    checkGlError("2");
                    // V
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureV[0]);
                    GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, chromaWidth, chromaHeight, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, bufferV);
                    // Set the uniform to use the texture
                    GLES20.glUniform1i(vLocation, 2);
                    
                    // Positions and texture coordinates come from the VBOs at offset 0, as two
                    // tightly packed floats per vertex.
                    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[0]);
                    GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
                    GLES20.glEnableVertexAttribArray(positionLocation);
                    
                    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[1]);
                    GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
                    GLES20.glEnableVertexAttribArray(texCoordLocation);
                    
                    // Uses index 0..3 (2 triangles for the bitmap itself)
                    checkGlError("glDrawArrays");
                    // The four vertices form two triangles as a strip, covering the whole
                    // viewport.
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);                // Draw the bitmap
                    // Unbinding the array buffer leaves no VBO bound for later GL calls on this
                    // context.
                    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                    
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

    /**
     * The new surface size is ignored. The viewport stored by setViewport is applied again
     * instead.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) 
    {
        if(viewport != null)
            GLES20.glViewport(viewport.left, surfaceHeight - viewport.bottom, viewport.width(), viewport.height());
    }

    /**
     * Runs on the GL thread when a context is created. It builds the program, looks up its
     * locations, uploads the quad into VBOs, generates texture names and allocates texture storage
     * if a size is already known.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        // Background color
        try {
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
			
		    // Create the shaders
		    int programHandle = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		    program = programHandle;
		    if(program != 0)
		    {           
		        
		        positionLocation = GLES20.glGetAttribLocation(programHandle, "aPosition");
		        checkGlError("glGetAttribLocation aPosition");
		        if (positionLocation == -1)
		            throw new RuntimeException("Could not get attrib location for aPosition");
		        
		        
		        texCoordLocation = GLES20.glGetAttribLocation(program, "TexCoordIn");
		        checkGlError("glGetAttribLocation TexCoordIn");
		        if (texCoordLocation == -1)
		            throw new RuntimeException("Could not get attrib location for aTextureCoord");
		        
		        // Get locations of uniforms
		        yLocation  = GLES20.glGetUniformLocation(program, "SamplerY");
		        uLocation = GLES20.glGetUniformLocation(program, "SamplerU");
		        vLocation = GLES20.glGetUniformLocation(program, "SamplerV");
		        // Generate VBOs
		        vertexBuffers = new int[2];
		        GLES20.glGenBuffers(2, vertexBuffers, 0);
		        
		        // Vertices
		        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[0]);
		        // 8 floats x 4 bytes = 32 bytes for each buffer.
		        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexCoords.capacity() * 4, vertexCoords, GLES20.GL_STATIC_DRAW);
		        
		        // Texture coordinates
		        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[1]);
		        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, texCoords.capacity() * 4, texCoords, GLES20.GL_STATIC_DRAW);
		        
		        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

	            // Generate textures
	            textureY  = new int[1];
	            GLES20.glGenTextures(1, textureY, 0);
	            textureU  = new int[1];
	            GLES20.glGenTextures(1, textureU, 0);
	            textureV  = new int[1];
	            GLES20.glGenTextures(1, textureV, 0);
		        
	            // Covers setSize being called before the surface existed, when createTextures
	            // returned early because textureY was still null.
	            if(width>0 && height>0)
	                createTextures(width, height);
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Set in finally, so it is true even when setup failed. onDrawFrame then attempts to
			// draw and catches any resulting exception itself.
			surfaceCreated = true;
		}

        
    }
    
    /**
     * The Rect uses top-left coordinates, and surfaceHeight is needed to flip it for GL. The
     * values are stored without locking and take effect on the next draw or surface change.
     */
    public void setViewport(Rect viewport, int surfaceHeight)
    {
        this.viewport = viewport; 
        this.surfaceHeight = surfaceHeight;
    }

	/**
	 * Sets each buffer's position to 0 and its limit back to its capacity. The bytes and hasFrame
	 * are left as they are, so the last frame can still be drawn or read.
	 */
	public void clearBuffers() {
		if(bufferY != null && bufferY.isDirect()){
			Log.e("YuvRenderer", "---mDataY----");
			bufferY.clear();
		}
		if(bufferU != null && bufferU.isDirect()){
			Log.e("YuvRenderer", "---mDataU----");
			bufferU.clear();
		}
		if(bufferV != null && bufferV.isDirect()){
			Log.e("YuvRenderer", "---mDataV----");
			bufferV.clear();
		}
	}
}
