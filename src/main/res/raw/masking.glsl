// Cuts the second image out with the first as mask: kept where the mask is white.
// The result is premultiplied, as bitmaps are.
precision highp float;

varying highp vec2 textureCoordinate;
varying highp vec2 textureCoordinate2;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;

void main() {
    float m = texture2D(inputImageTexture, textureCoordinate).r;
    gl_FragColor = texture2D(inputImageTexture2, textureCoordinate2) * m;
}
