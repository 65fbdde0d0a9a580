// Zoom blur towards the centre of the image; level (0..1) sets its length.
precision highp float;

varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

uniform float level;

void main() {
    vec2 toCentre = vec2(0.5) - textureCoordinate;
    vec4 sum = vec4(0.0);
    for (int i = 0; i < 16; i++) {
        float t = float(i) / 16.0;
        sum += texture2D(inputImageTexture, textureCoordinate + toCentre * t * level * 0.2);
    }
    gl_FragColor = sum / 16.0;
}
