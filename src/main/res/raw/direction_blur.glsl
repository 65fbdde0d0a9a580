// One pass of a directional (motion) blur: samples taps from the pixel along direction.
// size is the blur length (0..40, thousandths of the image), fading weakens the blur towards the
// centre (0..1), layer 1 starts the taps half a step further than layer 0.
precision highp float;

varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

uniform float direction[2];
uniform float size;
uniform int samples;
uniform float fading;
uniform int layer;

void main() {
    vec2 dir = normalize(vec2(direction[0], direction[1]));
    float fromCentre = clamp(length(textureCoordinate - vec2(0.5)) * 2.0, 0.0, 1.0);
    float amount = mix(1.0, fromCentre, fading);
    vec2 span = dir * size * amount * 0.001;
    float start = float(layer) * 0.5;
    vec4 sum = vec4(0.0);
    float count = 0.0;
    for (int i = 0; i < 64; i++) {
        if (i >= samples) break;
        float t = (float(i) + start) / float(samples);
        sum += texture2D(inputImageTexture, textureCoordinate + span * t);
        count += 1.0;
    }
    gl_FragColor = count > 0.0 ? sum / count : texture2D(inputImageTexture, textureCoordinate);
}
