precision mediump float;

uniform sampler2D u_TextureUnit;
// 0..1; scales alpha, so with blending the image fades over what is drawn below it
uniform float u_Brightness;

varying vec2 v_TextureCoordinates;

void main()
{
    vec4 color = texture2D(u_TextureUnit, v_TextureCoordinates);
    gl_FragColor = vec4(color.rgb, color.a * u_Brightness);
}
