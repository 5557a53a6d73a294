/*
 * Like onItemClickedListener, but also passes the position of the tapped row.
 */
package Callbacks;

import utils.Video;

public interface onItemClickedListener2 {
    void onClick(Video video, int position, int action);
}
