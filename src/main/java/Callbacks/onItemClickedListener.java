/*
 * Callback through which a list reports a tapped video and an action code.
 */
package Callbacks;

import utils.Video;

public interface onItemClickedListener {
    void onClick(Video video, int action);
}
