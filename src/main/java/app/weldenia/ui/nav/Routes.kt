package app.weldenia.ui.nav

import android.net.Uri

object Routes {
    const val GATE = "gate"
    const val ACTIVATION = "activation?expired={expired}"
    const val HOME = "home"
    const val PLAYER = "player?url={url}&title={title}&sourceId={sourceId}&streamId={streamId}"
    const val CHANNELS = "channels/{sourceId}"
    const val RECORDINGS = "recordings"

    fun channels(sourceId: String) = "channels/$sourceId"

    fun activation(expired: Boolean) = "activation?expired=$expired"

    /**
     * Values are URL-encoded so an '&' or '=' in the stream URL or title cannot split the query;
     * navigation decodes them back. A null sourceId or streamId is sent as an empty string.
     */
    fun player(url: String, title: String, sourceId: String? = null, streamId: Int? = null): String {
        val u = Uri.encode(url)
        val t = Uri.encode(title)
        val s = Uri.encode(sourceId ?: "")
        val i = streamId?.toString() ?: ""
        return "player?url=$u&title=$t&sourceId=$s&streamId=$i"
    }
}
