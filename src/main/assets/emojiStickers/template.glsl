varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform highp float iGlobalTime;
uniform lowp float threshold;
uniform highp vec2 location46;
uniform highp vec2 location74;
uniform highp vec2 location77;

void main()
{
    highp vec2 coord = textureCoordinate;
    //content
    gl_FragColor = texture2D(inputImageTexture, coord);
}
