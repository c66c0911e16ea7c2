/*
 * Holds a final reference to one VideoDecoder, fixed at construction.
 */
package com.tridium.videoDriver.videoStream.decoder;

final class VideoDecoderClosure
{
  final VideoDecoder decoder;
  VideoDecoderClosure(VideoDecoder d)
  {
    this.decoder = d;
  }
}
