package com.mivorio.dev413647.app1067694;

final class Podcast39814$15
    implements DownloadCallback
{

    final Podcast39814 podcast;
    final AudioItem item;

    @Override
    public final void downloaded(DownloadResult downloadresult)
    {
        // The result is passed on together with the item this listener was created for.
        podcast.showTrackInfo(item, downloadresult);
    }

    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message text. Other codes are ignored.
        if (i == -3 || i == -1)
            podcast.lastMetadataHtml = s;
    }

    Podcast39814$15(Podcast39814 podcast39814, AudioItem audioitem)
    {
        podcast = podcast39814;
        item = audioitem;
    }
}
