/*
 * Changes playback by restarting the bound multistream binding's connection manager, ignoring the
 * params; prepareForReplay must set that binding first.
 */
package com.tridium.videoDriver.videoStream;

class ReplayManager implements IVideoPlayback {

    public BVideoMultistreamBinding mb;

    public void changePlayback(BPlaybackParams params)
    {
        mb.connectionManager.restart();
    }

    public void prepareForReplay(BVideoMultistreamBinding mb)
    {
        this.mb = mb;
    }
}
