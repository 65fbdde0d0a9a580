// Old TV look: red and blue shifted apart and dark scan lines; level (0..1) sets the strength.
precision highp float;

varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

uniform float level;

void main() {
    vec2 uv = textureCoordinate;
    float shift = 0.01 * level;
    vec4 c = texture2D(inputImageTexture, uv);
    float r = texture2D(inputImageTexture, uv + vec2(shift, 0.0)).r;
    float b = texture2D(inputImageTexture, uv - vec2(shift, 0.0)).b;
    float scan = 1.0 - level * 0.25 * (0.5 + 0.5 * sin(uv.y * 1200.0));
    gl_FragColor = vec4(vec3(r, c.g, b) * scan, c.a);
}
