// Blur along a cross: taps left, right, up and down; level (0..30) sets the arm length in
// thousandths of the image.
precision highp float;

varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

uniform float level;

void main() {
    float len = level * 0.001;
    vec4 sum = texture2D(inputImageTexture, textureCoordinate);
    for (int i = 1; i <= 8; i++) {
        float o = len * float(i) / 8.0;
        sum += texture2D(inputImageTexture, textureCoordinate + vec2(o, 0.0));
        sum += texture2D(inputImageTexture, textureCoordinate - vec2(o, 0.0));
        sum += texture2D(inputImageTexture, textureCoordinate + vec2(0.0, o));
        sum += texture2D(inputImageTexture, textureCoordinate - vec2(0.0, o));
    }
    gl_FragColor = sum / 33.0;
}
