/*
 * Adapts a list to rows built from one layout resource, leaving the filling of each row to a
 * caller-supplied handler. getView inflates the layout only when no recycled row is given, then
 * collects that layout's child views into a map keyed by fixed names and stores the map as the
 * row's tag. Recycled rows reuse that tagged map, so lookups happen once per inflated row. Each
 * row's map and position are then passed to the handler, which does all binding; because getView
 * is overridden, the base adapter's own text binding is not used.
 */
package com.garrivan.scriptit.lang;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.garrivan.scriptit.R;

import java.util.HashMap;
import java.util.List;

public class JsAdapter<T> extends ArrayAdapter {

    /**
     * Layout ids meant to be passed as resourceId; setHolderMap only knows how to map views for
     * these layouts and list_item_monospace.
     */
    public static final int TYPE_FILE_LIST        = R.layout.file_list;
    public static final int TYPE_IMAGE_HEADER     = R.layout.list_item_image_header;

    private int mResourceId;
    /**
     * Optional; while it is null, rows are returned inflated but never populated.
     */
    private AdapterViewHandler mViewHandler;
    private final Context mContext;

    /**
     * JsAdapter
     *
     * @param context context
     * @param resourceId resourceId
     * @param objArray List
     */
    public JsAdapter(final Context context, final int resourceId, final List objArray) {
        super(context, resourceId, objArray);
        mContext = context;
        mResourceId = resourceId;
    }

    /**
     * getView
     *
     * @param position position
     * @param convertView convertView
     * @param parent parent
     * @return View
     */
    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        View theConvertView = convertView;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        HashMap<String, View> holderMap;
        // A null convertView means no row is available for reuse, so a new one is inflated and its
        // view map built.
        if (theConvertView == null) {
            holderMap = new HashMap<>();
            theConvertView = inflater.inflate(mResourceId, parent, false);
            // Find the views and add to the holder
            holderMap = setHolderMap(theConvertView, holderMap);
            // The tag stores the map so a later recycle of this row can skip the findViewById
            // calls.
            theConvertView.setTag(holderMap);
        } else {
            // A recycled row must have come from this adapter, so its tag holds the map stored
            // when it was inflated.
            holderMap = (HashMap) theConvertView.getTag();
        }
        if (mViewHandler != null) {
            mViewHandler.onViewHandler(holderMap, position);
        }
        return theConvertView;
    }

    /**
     * setHolderMap
     *
     * @param theConvertView theConvertView
     * @param holderMap holderMap
     * @return HashMap
     */
    public final HashMap<String, View> setHolderMap(final View theConvertView,
                                                    final HashMap<String, View> holderMap) {
        // The keys are the names a handler reads back, for example "txtText" for a file_list row's
        // title view. Note that "txtText" is used by two layouts with different view ids.
        switch (mResourceId) {
            case R.layout.file_list:
                    holderMap.put("txtText",
                            theConvertView.findViewById(R.id.tv_title));
                    holderMap.put("ivLogo",
                            theConvertView.findViewById(R.id.iv_icon));
                    break;
            case R.layout.list_item_image_header:
                    holderMap.put("ivImage",
                            theConvertView.findViewById(R.id.iv_image));
                    holderMap.put("txtHeader",
                            theConvertView.findViewById(R.id.tv_header));
                    break;
            case R.layout.list_item_monospace:
                    holderMap.put("txtText", theConvertView.findViewById(R.id.tvItem));
                    break;
                // An unknown layout leaves the map empty, so the handler gets no views to fill.
                default:
                    break;
            }
        return holderMap;
    }

    /**
     * setAdapterViewHandler
     *
     * @param userHandler userHandler
     */
    public final void setAdapterViewHandler(final AdapterViewHandler userHandler) {
        mViewHandler = userHandler;
    }

    /**
     * ViewHandler
     */
    public interface AdapterViewHandler {
        /**
         * Called for every row returned by getView, whether newly inflated or recycled, with that
         * row's view map and list position.
         */
        void onViewHandler(HashMap<String, View> viewHolder, int position);
    }
}
