/*
 * Builds a GL shader program that samples a source texture and writes converted values through a
 * fragment shader chosen by an integer texture type. The OES and RGB fragment shaders pack four
 * converted values into each output pixel, one per RGBA channel. The three-plane shader converts
 * separate Y, U and V textures into one RGB pixel. After initialization, the locations of the
 * xUnit and coeffs uniforms are kept so draws can set the sample step and the weights.
 */
package org.webrtc;

public class SHFYuvConvertFilter extends GlShader {
    /**
     * Each output pixel reads four source texels spaced one xUnit apart, centred on its own
     * coordinate, and stores coeffs.a plus the coeffs.rgb dot product of each texel in r, g, b and
     * a in turn. When xUnit spans one source texel, the samples fall at -1.5, -0.5, +0.5 and +1.5
     * texels, the centres of four neighbouring pixels.
     */
    public static final String OES_FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES oes_tex;\n"
            + "uniform vec2 xUnit;\n"
            + "uniform vec4 coeffs;\n"
            + "\n"
            + "void main() {\n"
            + "  lowp vec4 textureColor = texture2D(oes_tex, textureCoordinate);\n"
            + "  lowp vec4 textureColorR = texture2D(oes_tex, textureCoordinate - 1.5 * xUnit);\n"
            + "  lowp vec4 textureColorG = texture2D(oes_tex, textureCoordinate - 0.5 * xUnit);\n"
            + "  lowp vec4 textureColorB = texture2D(oes_tex, textureCoordinate + 0.5 * xUnit);\n"
            + "  lowp vec4 textureColorA = texture2D(oes_tex, textureCoordinate + 1.5 * xUnit);\n"
            + "\n"
            + "  textureColor.r = coeffs.a + dot(coeffs.rgb, textureColorR.rgb);\n"
            + "  textureColor.g = coeffs.a + dot(coeffs.rgb, textureColorG.rgb);\n"
            + "  textureColor.b = coeffs.a + dot(coeffs.rgb, textureColorB.rgb);\n"
            + "  textureColor.a = coeffs.a + dot(coeffs.rgb, textureColorA.rgb);\n"
            + "\n"
            + "  gl_FragColor = textureColor;\n"
            + "}";

    /**
     * Same four-texel packing as the OES shader, but it reads an ordinary 2D texture, so it needs
     * no external-image extension.
     */
    public static final String RGB_FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D rgb_tex;\n"
            + "uniform vec2 xUnit;\n"
            + "uniform vec4 coeffs;\n"
            + "\n"
            + "void main() {\n"
            + "  lowp vec4 textureColor = texture2D(rgb_tex, textureCoordinate);\n"
            + "  lowp vec4 textureColorR = texture2D(rgb_tex, textureCoordinate - 1.5 * xUnit);\n"
            + "  lowp vec4 textureColorG = texture2D(rgb_tex, textureCoordinate - 0.5 * xUnit);\n"
            + "  lowp vec4 textureColorB = texture2D(rgb_tex, textureCoordinate + 0.5 * xUnit);\n"
            + "  lowp vec4 textureColorA = texture2D(rgb_tex, textureCoordinate + 1.5 * xUnit);\n"
            + "\n"
            + "  textureColor.r = coeffs.a + dot(coeffs.rgb, textureColorR.rgb);\n"
            + "  textureColor.g = coeffs.a + dot(coeffs.rgb, textureColorG.rgb);\n"
            + "  textureColor.b = coeffs.a + dot(coeffs.rgb, textureColorB.rgb);\n"
            + "  textureColor.a = coeffs.a + dot(coeffs.rgb, textureColorA.rgb);\n"
            + "\n"
            + "  gl_FragColor = textureColor;\n"
            + "}";

    /**
     * textureType selects the fragment shader: 0 reads an external OES texture, 1 reads three plane
     * textures and 2 reads an RGB 2D texture.
     */
    public SHFYuvConvertFilter(int textureType) {
        // Vertex stage passes the position through unchanged and maps each texture coordinate
        // through texMatrix, keeping only xy for the fragment stage.
        super("varying vec2 textureCoordinate;\n"
                + "attribute vec4 position;\n"
                + "attribute vec4 inputTextureCoordinate;\n"
                + "\n"
                + "uniform mat4 texMatrix;\n"
                + "\n"
                + "void main() {\n"
                + "    gl_Position = position;\n"
                + "    textureCoordinate = (texMatrix * inputTextureCoordinate).xy;\n"
                + "}\n",
                getFragmentShader(textureType));
    }

    /**
     * Any textureType other than 0, 1 or 2 falls through to the default branch.
     */
    private static String getFragmentShader(int textureType) {
        switch (textureType) {
            case 0:
                return OES_FRAGMENT_SHADER;
            case 1:
                // U and V are centred by subtracting 0.5 before fixed weights are applied. With
                // y=0.5 and u=v=0.5, both offsets become 0, so the output is grey (0.5, 0.5, 0.5,
                // 1).
                return "precision mediump float;\n"
                        + "varying vec2 textureCoordinate;\n"
                        + "\n"
                        + "uniform sampler2D y_tex;\n"
                        + "uniform sampler2D u_tex;\n"
                        + "uniform sampler2D v_tex;\n"
                        + "\n"
                        + "void main() {\n"
                        + "  float y = texture2D(y_tex, textureCoordinate).r;\n"
                        + "  float u = texture2D(u_tex, textureCoordinate).r - 0.5;\n"
                        + "  float v = texture2D(v_tex, textureCoordinate).r - 0.5;\n"
                        + "  gl_FragColor = vec4(y + 1.403 * v, y - 0.344 * u - 0.714 * v, y + 1.77 * u, 1);\n"
                        + "}\n";
            case 2:
                return RGB_FRAGMENT_SHADER;
            default:
                return "";
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        // Only the OES and RGB shaders declare xUnit and coeffs, so these lookups match real
        // uniforms for types 0 and 2 only.
        this.xUnitLoc = this.getUniformLocation("xUnit");
        this.coeffsLoc = this.getUniformLocation("coeffs");
    }
}
