/*
 * Shows a grid of filter or emoticon thumbnails and reports taps to a listener, either as a
 * download request or as a selection carrying the item's content path. The Builder sets the
 * constructor arguments, then storagePath and listener. The constructor restores the selected row
 * from the saved "lastFilterType" preference through setFilterType. Thumbnail paths and content
 * paths are both built from storagePath and each item's id. selectedPosition is shared between
 * binding, which decides whether the selection indicator shows on FILTER rows, and the click
 * handler, which changes it.
 */
package com.elrelin.coloradaptinglivewallpaper.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrelin.coloradaptinglivewallpaper.Model.FilterItemElement;
import com.elrelin.coloradaptinglivewallpaper.Others.FilterAssets;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;

public final class WizardTabAdapter extends RecyclerView.Adapter {
    private final String tag = "WizardTabAdapter";
    private final Context context;
    private final ArrayList<FilterItemElement> items;
    private final String contentType;
    private final  int spanCount;
    final  int itemHeight;

    int selectedPosition;
    /**
     * Root folder holding the THUMBNAIL and CONTENT subfolders. It is assigned by Builder.build
     * only after the constructor returns, so it is not available during construction.
     */
    String storagePath ;
    // filter를 선택했을때 인터페이스.
    WizardTabAdapter.OnItemActionListener listener;

    private WizardTabAdapter(Context context, ArrayList<FilterItemElement> items, String contentType, int spanCount, int itemHeight) {
        super();

        this.context = context;
        this.items = items;
        this.contentType = contentType;
        this.spanCount = spanCount;
        this.itemHeight = itemHeight;

        // default 선택한 필터를 놓는다.!!
        if(AppUtils.hasSharedPref("lastFilterType"))
        {
            // The saved string must be a FilterType constant name, because Enum.valueOf throws
            // IllegalArgumentException for any other value. The fallback NONE is used only if the
            // key vanishes between the hasSharedPref check and this read.
            setFilterType(FilterAssets.FilterType.valueOf(AppUtils.getSharedPrefStringOr("lastFilterType", FilterAssets.FilterType.NONE.name())));
        }else{
            selectedPosition = 0;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wizard_view, parent, false);
        return new WizardTabAdapter.WizardViewHolder(item);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final WizardTabAdapter.WizardViewHolder viewHolder = (WizardTabAdapter.WizardViewHolder) holder;

        // Thumbnails live under storagePath/THUMBNAIL, while the click handler resolves content
        // under storagePath/CONTENT.
        final String dirPath = storagePath + File.separator + "THUMBNAIL";
        final String contentId = items.get(position).getItemId();
        // For id "abc", a FILTER row loads THUMBNAIL/abc.png and any other content type loads
        // THUMBNAIL/abc_t.png.
        final String fileName = this.contentType.equals("FILTER") ? contentId + ".png" : contentId + "_t.png";
        final Uri assetsPath = new Uri.Builder().scheme("file").path(dirPath + File.separator + fileName).build();
        // 컨텐츠 임시폴더의 파일 경로
        viewHolder.thumbnail.setImageURI(assetsPath);

        DebugLog.verbose("initWizardView : "+items.get(position) +" , "+ position);
        final String id = items.get(position).getItemId();
        // The listener captures this binding's position and id, and rebinding a recycled holder
        // installs a fresh listener. A tap therefore always reports the row currently shown.
        viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // 다운로드 가능 표시가 되어잇으면 다운로드 시작을 해야하고
                    // 아니면 그아이템의 것을 선택해 주어야 한다.
                    if( viewHolder.downloadSwitch.getVisibility() == View.VISIBLE)
                    {
                        listener.onDownloadRequested(position, id);
                    }else{
                        // 다른것을 선택했다. 우선 다른것을 선택했다고 체크하고
                        DebugLog.debug("onClicked : " + selectedPosition + " , " + position);
                        selectedPosition = position;

                        final String dirPath = storagePath + File.separator + "CONTENT";
                        // With storagePath "/s" and id "abc", the listener receives
                        // "/s/CONTENT/abc", which is the content folder path with no file
                        // extension.
                        listener.onItemSelected(position,  dirPath + File.separator  + id);
                    }

                }
            }
        });

        if(this.contentType.equals("EMOTICON")) {
            FilterAssets assets = FilterAssets.getInstance();
            // hasContent feeds only the log line below. It does not change the download switch,
            // which is hidden regardless.
            boolean hasContent = assets.findContent(contentType, contentId,false);
            viewHolder.downloadProgress.setVisibility(View.GONE);
            viewHolder.nameText.setVisibility(View.GONE);
            viewHolder.selectedIndicator.setVisibility(View.GONE);

            DebugLog.debug("contentName " +  contentId + " need download ? " + !hasContent );

            viewHolder.downloadSwitch.setVisibility(View.GONE);
        }else if(this.contentType.equals("FILTER")) {
            viewHolder.downloadProgress.setVisibility(View.GONE);
            viewHolder.downloadSwitch.setVisibility(View.GONE);
            viewHolder.nameText.setVisibility(View.VISIBLE);

            final String itemName = items.get(position).getTitle();
            viewHolder.nameText.setText(itemName);
            DebugLog.debug("itemName : "+itemName);

            // 컨텐츠 포지션이 지금포지션과 같으면 선택한 아이디를 갖는다
            if(selectedPosition == position)
            {
                viewHolder.selectedIndicator.setVisibility(View.VISIBLE);
            }else{
                viewHolder.selectedIndicator.setVisibility(View.GONE);
            }
        }

        DebugLog.debug("selectedPosition : "+selectedPosition + " , " + position);
    }

    final class WizardViewHolder extends  RecyclerView.ViewHolder{
        final SimpleDraweeView thumbnail;
        final ProgressBar downloadProgress;
        final ImageView downloadSwitch;
        final TextView nameText;
        final View selectedIndicator;

        WizardViewHolder(View view) {
            super(view);

            thumbnail = (SimpleDraweeView) view.findViewById(R.id.wizard_item_view);
            downloadProgress = (ProgressBar) view.findViewById(R.id.wizard_download_progress);
            downloadSwitch = (ImageView) view.findViewById(R.id.wizard_download_switch);
            nameText = (TextView) view.findViewById(R.id.wizard_item_name);
            selectedIndicator = view.findViewById(R.id.selected_img);

            // The item was inflated with the RecyclerView as parent, so its params come from the
            // layout manager. This cast therefore requires a StaggeredGridLayoutManager.
            StaggeredGridLayoutManager.LayoutParams param = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
            param.height = itemHeight;
            view.setLayoutParams(param);

            // 진행 표시와 다운로드 스위치가 같은 크기 설정을 공유한다
            ViewGroup.LayoutParams progressParams = downloadProgress.getLayoutParams();
            // With itemHeight 200, the progress bar and download switch are each sized to 50 by
            // 50.
            progressParams.width = itemHeight / 4;
            progressParams.height = itemHeight / 4;
            downloadProgress.setLayoutParams(progressParams);
            // The same params object is handed to both views, so any later change to one view's
            // size also applies to the other.
            downloadSwitch.setLayoutParams(progressParams);
        }
    }

    /**
     * Callers set the public fields directly and then call build. Fields left unset arrive as null
     * or 0, and a null items list fails as soon as getItemCount runs.
     */
    public static final class Builder {
        private final Context context;
        public ArrayList<FilterItemElement> items;
        public String storagePath;
        public WizardTabAdapter.OnItemActionListener listener;
        public String contentType;
        public int spanCount;
        public  int itemHeight;

        public Builder(Context context) {
            this.context = context;
        }

        public WizardTabAdapter build() {
            WizardTabAdapter adapter = new WizardTabAdapter(context, items, contentType, spanCount, itemHeight);
            adapter.storagePath = this.storagePath;
            // When no listener is set, adapter.listener stays null, and taps are then ignored by
            // the null check in the click handler.
            if (listener != null) {
                adapter.listener = listener;
            }
            return adapter;
        }
    }

    public interface OnItemActionListener {
        void onDownloadRequested(int position, String contentId);
        void onItemSelected(int position, String contentPath);
    }
    /**
     * Maps each filter to a fixed row index from 0 to 17. The indicator lands on the intended
     * filter only when items lists the filters in this same order. The default branch leaves
     * selectedPosition unchanged. Nothing here notifies the adapter, so visible rows update only
     * when they are next bound.
     */
    public  void setFilterType( FilterAssets.FilterType filterType)
    {
        switch (filterType)
        {
            case NONE :
                selectedPosition = 0;
                break;
            case LOMO :
                selectedPosition = 1;
                break;
            case TOON :
                selectedPosition = 2;
                break;
            case SKETCH :
                selectedPosition = 3;
                break;
            case LOOKUP_AMATORKA :
                selectedPosition = 4;
                break;
            case LOOKUP_MISS_ETIKATE :
                selectedPosition = 5;
                break;
            case GRAYSCALE :
                selectedPosition = 6;
                break;
            case SEPIA :
                selectedPosition = 7;
                break;
            case HAZE :
                selectedPosition = 8;
                break;
            case EARLYBIRD :
                selectedPosition = 9;
                break;
            case HUDSON :
                selectedPosition = 10;
                break;
            case HEFE :
                selectedPosition = 11;
                break;
            case BULGE_DISTORTION :
                selectedPosition = 12;
                break;
            case PINCH_DISTORTION :
                selectedPosition = 13;
                break;
            case SIERRA :
                selectedPosition = 14;
                break;
            case NASHBILLE :
                selectedPosition = 15;
                break;
            case RISE :
                selectedPosition = 16;
                break;
            case BRANNAN :
                selectedPosition = 17;
                break;
            default :
                break;
        }
    }
}
