// Stand-in for the WebRTC Android library (org.webrtc, not served here): a GL program from a
// vertex and a fragment shader, in the form the app's build extends (onInit, xUnitLoc, coeffsLoc).
// There is no GL here: a uniform's location is its position among the uniforms the two shaders
// declare, and -1 for one they do not declare.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GlShader {
    private static final Pattern UNIFORM = Pattern.compile("\\buniform\\s+\\w+\\s+(\\w+)\\s*;");

    protected int xUnitLoc = -1;
    protected int coeffsLoc = -1;
    private final List<String> uniforms = new ArrayList<>();

    public GlShader(String vertexSource, String fragmentSource) {
        for (String source : new String[]{vertexSource, fragmentSource}) {
            Matcher matcher = UNIFORM.matcher(source);
            while (matcher.find()) {
                if (!uniforms.contains(matcher.group(1))) {
                    uniforms.add(matcher.group(1));
                }
            }
        }
    }

    public void onInit() {
    }

    public int getUniformLocation(String label) {
        // An undeclared uniform gives -1 here, where the library's GlShader throws a
        // RuntimeException.
        return uniforms.indexOf(label);
    }
}
