// Stand-in for IndexFastScrollRecyclerView of the AlphabetIndex Fast Scroll RecyclerView library
// (in.myinnos:alphabetsindexfastscrollrecycler), which is not served here. It is a plain
// RecyclerView: the alphabet index bar and its preview are not drawn.
package in.myinnos.alphabetsindexfastscrollrecycler;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class IndexFastScrollRecyclerView extends RecyclerView {

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * No index is drawn here, so there is no letter preview to show or hide.
     */
    public void setPreviewVisibility(boolean shown) {
    }
}
