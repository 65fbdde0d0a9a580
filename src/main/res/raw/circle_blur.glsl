// Blur that leaves a sharp circle in the middle and grows towards the edges.
// size is the blur radius (0..1), fading widens the soft edge around the sharp circle (0..1).
precision highp float;

varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

uniform float size;
uniform float fading;

void main() {
    float d = distance(textureCoordinate, vec2(0.5));
    float amount = smoothstep(0.15, 0.2 + 0.45 * fading, d);
    float radius = size * 0.03 * amount;
    vec4 sum = texture2D(inputImageTexture, textureCoordinate);
    for (int i = 0; i < 12; i++) {
        float a = float(i) * 0.5235988;
        vec2 o = vec2(cos(a), sin(a)) * radius;
        sum += texture2D(inputImageTexture, textureCoordinate + o);
        sum += texture2D(inputImageTexture, textureCoordinate + o * 0.5);
    }
    gl_FragColor = sum / 25.0;
}
