package capture;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.welmerio.webcam.LocalService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The GL programs, textures and matrices a StreamWorker draws with: the camera's external texture
 * (oes*, on texture unit 1) and 2D images (the offline still, the demo overlay) with an alpha.
 */
public final class TextureRenderer {
    /**
     * Shared by both programs: uMVPMatrix places the quad and uTexMatrix maps its texture
     * coordinates.
     */
    static final String VERTEX = "uniform mat4 uMVPMatrix;\nuniform mat4 uTexMatrix;\nattribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying vec2 vTextureCoord;\n"
            + "void main() {\n    gl_Position = uMVPMatrix * aPosition;\n    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n}\n";
    /**
     * Camera frames need this extension and samplerExternalOES; a sampler2D cannot read them.
     */
    static final String FRAGMENT_OES = "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 vTextureCoord;\nuniform samplerExternalOES sTexture;\n"
            + "void main() {\n    gl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n";
    /**
     * uAlpha scales only the alpha, so an image can be faded over the frame.
     */
    static final String FRAGMENT_2D = "precision mediump float;\nvarying vec2 vTextureCoord;\nuniform sampler2D sTexture;\nuniform float uAlpha;\n"
            + "void main() {\n    vec4 color = texture2D(sTexture, vTextureCoord);\n    gl_FragColor = vec4(color.rgb, color.a * uAlpha);\n}\n";

    // The whole frame as a strip of 4 vertices: x, y, z, u, v
    public final FloatBuffer vertexBuffer;
    // The camera texture's transform, from the SurfaceTexture
    public final float[] texMatrix = new float[16];
    // Turn and mirror of the camera's frame in the output
    public final float[] baseMatrix = new float[16];
    public final float[] modelMatrix = new float[16];
    public final float[] identity = new float[16];
    public final int oesProgram;
    public final int oesTexture;
    public final int oesPositionHandle;
    public final int oesTexCoordHandle;
    public final int oesMvpHandle;
    public final int oesTexMatrixHandle;
    public final int program2d;
    public final int positionHandle;
    public final int texCoordHandle;
    public final int mvpHandle;
    public final int texMatrixHandle;
    public final int alphaHandle;
    /**
     * Stays 0 until loadBitmap sets it.
     */
    public int watermarkTexture;
    // Nonzero: this 2D texture (the offline still) is drawn instead of the camera
    public int texture2d;
    // Width scale that keeps the still's aspect ratio in the output
    public float watermarkScale = 1f;

    public TextureRenderer() {
        // Four corners in strip order, each with its texture coordinates: bottom-left,
        // bottom-right, top-left, top-right.
        float[] vertices = {-1, -1, 0, 0, 0, 1, -1, 0, 1, 0, -1, 1, 0, 0, 1, 1, 1, 0, 1, 1};
        // A direct buffer in native order, as GL reads it outside the Java heap; 20 floats take 80
        // bytes.
        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewound so that GL reads from the first vertex.
        vertexBuffer.put(vertices).position(0);
        Matrix.setIdentityM(texMatrix, 0);
        Matrix.setIdentityM(baseMatrix, 0);
        oesProgram = createProgram(FRAGMENT_OES);
        oesPositionHandle = GLES20.glGetAttribLocation(oesProgram, "aPosition");
        oesTexCoordHandle = GLES20.glGetAttribLocation(oesProgram, "aTextureCoord");
        oesMvpHandle = GLES20.glGetUniformLocation(oesProgram, "uMVPMatrix");
        oesTexMatrixHandle = GLES20.glGetUniformLocation(oesProgram, "uTexMatrix");
        // The program must be in use for glUniform1i to set its sampler.
        GLES20.glUseProgram(oesProgram);
        // The camera texture is read from texture unit 1.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(oesProgram, "sTexture"), 1);
        program2d = createProgram(FRAGMENT_2D);
        positionHandle = GLES20.glGetAttribLocation(program2d, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program2d, "aTextureCoord");
        mvpHandle = GLES20.glGetUniformLocation(program2d, "uMVPMatrix");
        texMatrixHandle = GLES20.glGetUniformLocation(program2d, "uTexMatrix");
        alphaHandle = GLES20.glGetUniformLocation(program2d, "uAlpha");
        // Aborts if linking or any handle lookup left a GL error.
        checkGlError();
        oesTexture = createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    /** A texture of the target (2D or external) with linear filtering and clamped edges. */
    public static int createTexture(int target) {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        // Leaves the texture bound on the active unit for the calls below.
        GLES20.glBindTexture(target, texture[0]);
        // Linear filtering without mipmaps, which GLES2 needs for external and non-power-of-two
        // textures.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamped edges: GLES2 textures that are not a power of two cannot repeat.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError();
        return texture[0];
    }

    /** A 2D texture holding the bitmap. */
    public static int loadBitmap(Bitmap bitmap) {
        int texture = createTexture(GLES20.GL_TEXTURE_2D);
        // Uploads into the texture createTexture just bound, at level 0 with no border.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        checkGlError();
        return texture;
    }

    /**
     * Links the shared vertex shader with this fragment shader; a failed link reports GL's log and
     * throws.
     */
    private static int createProgram(String fragment) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragment));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            LocalService.reportError("S2021-" + GLES20.glGetProgramInfoLog(program));
            // Thrown without a message, since the code and the log already went to reportError.
            throw new RuntimeException();
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // 0 is GL_FALSE; the compiler's log goes with the report.
        if (status[0] == 0) {
            LocalService.reportError("S2022-" + GLES20.glGetShaderInfoLog(shader));
            throw new RuntimeException();
        }
        return shader;
    }

    /**
     * Any pending GL error is reported with its code and then aborts, as EglState does for EGL.
     */
    public static void checkGlError() {
        // Each call returns one error flag, so only the first pending error is reported.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            LocalService.reportError("S2020-" + error);
            throw new RuntimeException();
        }
    }

    public void release() {
        // The context these were created in must be current.
        GLES20.glDeleteProgram(oesProgram);
        GLES20.glDeleteProgram(program2d);
        // glDeleteTextures ignores names that are still 0, such as an unset watermark or still.
        GLES20.glDeleteTextures(3, new int[]{oesTexture, watermarkTexture, texture2d}, 0);
    }
}
