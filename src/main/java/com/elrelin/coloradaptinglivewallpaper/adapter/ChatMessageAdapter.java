/*
 * Renders each ChatContent as one chat row, choosing side, bubble background, text, file label,
 * image or call icon from the item's received flag and integer type. getView reuses rows through a
 * ChatMessageViewHolder stored in the view tag, so it resets every optional view and layout rule
 * before setting them again. Text-like types go through bindTranslatedText, which can split one
 * message into two text views. Whether the clock, the name and a bottom margin appear depends on
 * the items at position-1 and position+1, so the adapter's order must be the display order. Clicks
 * and long clicks are forwarded to the public listener field.
 */
package com.elrelin.coloradaptinglivewallpaper.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Model.ChatContent;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ChatMessageAdapter extends ArrayAdapter<ChatContent> {
    private final String tag;
    private final String chatName;
    public ChatMessageAdapter.MessageActionListener listener;

    public ChatMessageAdapter(Context context, String chatName) {
        // The layout id given to super is never used for rows, because getView inflates
        // item_chat_container itself.
        super(context, android.R.layout.simple_list_item_1);
        this.tag = "ChattingAdapter";
        // chatName is written into the name view only when a row is first inflated, so every row
        // shows the same name.
        this.chatName = chatName;
    }

    /**
     * Splits the message at the last separator character. For a received item the part before it
     * goes to translatedText and the part after it to msgText; a sent item swaps the two. For
     * example, a received "ab" + separator + "cd" shows "ab" as translatedText and "cd" as
     * msgText. A null message leaves both text views as they were, but the background is still
     * set.
     */
    private void bindTranslatedText(ChatMessageAdapter.ChatMessageViewHolder holder, int position) {
        String msg = this.getItem(position).getMsg();
        if (msg != null) {
            if (msg.contains("ᆠ")) {
                // The +1 skips the separator itself, so a message ending in the separator gives an
                // empty suffix. Separators earlier in the message stay inside the first part.
                String suffix = msg.substring(msg.lastIndexOf("ᆠ") + 1, msg.length());
                msg = msg.substring(0, msg.lastIndexOf("ᆠ"));
                holder.translatedText.setVisibility(View.VISIBLE);
                holder.msgText.setVisibility(View.VISIBLE);
                if (this.getItem(position).isRecved()) {
                    holder.translatedText.setText(msg);
                    holder.msgText.setText(suffix);
                } else {
                    holder.translatedText.setText(suffix);
                    holder.msgText.setText(msg);
                }
            } else {
                holder.translatedText.setVisibility(View.GONE);
                holder.msgText.setVisibility(View.VISIBLE);
                holder.msgText.setText(msg);
            }
        }
        RelativeLayout container;
        int background;
        // The background follows the sender: chatfrom_bg for received items and chatto_bg for sent
        // ones, always applied to msgContainer.
        if (this.getItem(position).isRecved()) {
            container = holder.msgContainer;
            background = R.drawable.chatfrom_bg;
        } else {
            container = holder.msgContainer;
            background = R.drawable.chatto_bg;
        }
        container.setBackgroundResource(background);

    }

    /**
     * Reads the item at the moment of the click, so it acts on whatever item is at position then.
     * Only type 11 is forwarded, passing the message as the file name together with the received
     * flag.
     */
    public static void dispatchImageClick(ChatMessageAdapter adapter, int position) {
        if (adapter.getItem(position).getType() == 11) {
            adapter.listener.onImageClick(adapter.getItem(position).getMsg(), adapter.getItem(position).isRecved());
        }
    }

    /**
     * Compares only the received flag, so any two sent messages, or any two received ones, count
     * as the same sender.
     */
    private static boolean isSameSender(ChatContent first, ChatContent second) {
        return first.isRecved() == second.isRecved();
    }

    /**
     * Called from the click handler used when the image file does not exist; it forwards only for
     * type 11.
     */
    public static void dispatchMissingImageClick(ChatMessageAdapter adapter, int position) {
        if (adapter.getItem(position).getType() == 11) {
            adapter.listener.onMissingImageClick();
        }
    }

    /**
     * Called from the click handler installed after a NullPointerException while resolving an
     * image, and forwards to the same callback.
     */
    public static void dispatchMissingImageRetry(ChatMessageAdapter adapter, int position) {
        if (adapter.getItem(position).getType() == 11) {
            adapter.listener.onMissingImageClick();
        }
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        ChatMessageAdapter.ChatMessageViewHolder holder;
        final View itemView;
        // A new row is inflated and its views are looked up once into a holder; a recycled row
        // takes its holder back from the tag.
        if (convertView == null) {
            itemView = LayoutInflater.from(this.getContext()).inflate(R.layout.item_chat_container, parent, false);
            holder = new ChatMessageAdapter.ChatMessageViewHolder();
            holder.dateAnchor = itemView.findViewById(R.id.date_anchor_text);
            holder.nameText = itemView.findViewById(R.id.chat_item_name);
            holder.msgText = itemView.findViewById(R.id.chat_content_msg);
            holder.chatImage = itemView.findViewById(R.id.chat_content_chat_image);
            holder.msgContainer = itemView.findViewById(R.id.chat_content_msg_container);
            holder.translatedText = itemView.findViewById(R.id.chat_translated_msg);
            holder.clockText = itemView.findViewById(R.id.chat_item_clock);
            holder.textContainer = itemView.findViewById(R.id.chat_item_text_container);
            holder.imageView = itemView.findViewById(R.id.chat_content_image);
            holder.fileText = itemView.findViewById(R.id.chat_content_file);
            holder.nameText.setText(this.chatName);
            itemView.setTag(holder);
        } else {
            itemView = convertView;
            holder = (ChatMessageAdapter.ChatMessageViewHolder) convertView.getTag();
        }

        boolean recved = this.getItem(position).isRecved();
        LinearLayout layout = (LinearLayout) itemView;
        String lastData = this.getItem(position).getTime();
        // Shows the time text up to its last space, which is the date part when the value has the
        // form date, space, clock.
        holder.dateAnchor.setText(lastData.substring(0, lastData.lastIndexOf(" ")));
        int gravity;
        if (recved) {
            gravity = Gravity.START;
        } else {
            gravity = Gravity.END;
        }

        // Received rows hug the start edge and sent rows the end edge.
        layout.setGravity(gravity);
        int type = this.getItem(position).getType();
        // A recycled row may still show views from another type, so every optional view is hidden
        // here and each type branch shows only its own.
        holder.msgText.setVisibility(View.GONE);
        holder.fileText.setVisibility(View.GONE);
        holder.imageView.setVisibility(View.GONE);
        holder.chatImage.setVisibility(View.GONE);
        holder.translatedText.setVisibility(View.GONE);
        LinearLayout dateParent;
        // The date header is shown on the first row. On later rows it appears only when
        // AppUtils.dayOfMonthDifference between the previous item's time and this one is nonzero.
        if (position == 0) {
            dateParent = (LinearLayout) holder.dateAnchor.getParent();
            dateParent.setVisibility(View.VISIBLE);
        } else {
            dateParent = (LinearLayout) holder.dateAnchor.getParent();
            if (AppUtils.dayOfMonthDifference("yyyy-MM-dd HH:mm:ss", this.getItem(position - 1).getTime(), this.getItem(position).getTime()) == 0L) {
                dateParent.setVisibility(View.GONE);
            } else {
                dateParent.setVisibility(View.VISIBLE);
            }
        }

        RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) holder.textContainer.getLayoutParams();
        // Both alignment rules are removed before adding the one for this row; otherwise a
        // recycled row could keep the opposite side's rule as well.
        textParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
        textParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
        if (recved) {
            textParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            // This name visibility is temporary: it is reset to GONE further down and decided
            // again by the neighbour logic.
            holder.nameText.setVisibility(View.VISIBLE);
        } else {
            textParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            holder.nameText.setVisibility(View.GONE);
        }

        holder.textContainer.setLayoutParams(textParams);
        try {
            // Reduces the stored time to HH:mm for the clock. If parsing fails, a recycled row
            // keeps its previous clock text.
            SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm");
            Date time = datetimeFormat.parse(this.getItem(position).getTime());
            String date = clockFormat.format(time);
            holder.clockText.setText(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The bubble container is visible by default; only type 11 hides it.
        holder.msgContainer.setVisibility(View.VISIBLE);
        if (type == 10) {
            holder.msgText.setVisibility(View.VISIBLE);
            bindTranslatedText(holder, position);
        } else if (type == 14) {
            // Type 14 shows fileText with a fixed label in front of the message. A null message
            // leaves the earlier text in place.
            holder.fileText.setVisibility(View.VISIBLE);
            String s = this.getItem(position).getMsg();
            if (s != null) {
                s = "파일 : " + s;
                holder.fileText.setText(s);
            }

            if (this.getItem(position).isRecved()) {
                holder.msgContainer.setBackgroundResource(R.drawable.chatfrom_bg);
            } else {
                holder.msgContainer.setBackgroundResource(R.drawable.chatto_bg);
            }
        } else {
            if (type == 11) {
                // Type 11 replaces the bubble with imageView, which is sized and filled below.
                holder.msgContainer.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.VISIBLE);
                try {
                    //이미지 경로
                    File file;
                    //받은 이미지
                    if (this.getItem(position).isRecved()) {
                        // Received images are looked up as contentDirectory + "/" + message. Sent ones
                        // use the message as a full path when it contains a separator.
                        String dir = AppConfig.contentDirectory;
                        String msg = this.getItem(position).getMsg();
                        file = new File(dir + "/" + msg);
                    } else {
                        String msg = this.getItem(position).getMsg();
                        if (msg.contains(File.separator)) {
                            file = new File(msg);
                        } else {
                            String dir = AppConfig.contentDirectory;
                            file = new File(dir + "/" + msg);
                        }
                    }

                    new StringBuilder().append("image Path : ").append(file.getAbsolutePath());
                    DebugLog.info();
                    RelativeLayout.LayoutParams imageLayoutParms;
                    RelativeLayout clickTarget;
                    View.OnClickListener clickListener;
                    //이미지가 존재
                    if (file.exists()) {
                        // 이미지를 로딩하기 전, Options 객체만으로 이미지의 크기를 알아낸다
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // With inJustDecodeBounds, decodeFile only fills outWidth and outHeight
                        // and does not allocate the pixels, so the size is known without loading
                        // the image.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        int h = options.outHeight;
                        int w = options.outWidth;
                        // The width ratio comes from the original size and the height ratio is
                        // taken again after the width scaling. For 1920×500, w_ratio is 2 and
                        // h_ratio then under 1, so the view becomes 960×250.
                        float w_ratio = (float) w / 960;
                        // This first h_ratio is only logged. The value that decides the height
                        // scaling is computed again after the width step.
                        float h_ratio = (float) h / 540;

                        new StringBuilder().append("채팅 파일 사이즈 : ").append(file.length())
                                .append(" , 가로 : ").append(w).append(", ").append(w_ratio)
                                .append(" , 세로 : ").append(h).append(", ").append(h_ratio);
                        DebugLog.verbose();

                        // Sizes are only ever shrunk to fit 960×540; smaller images keep their own
                        // size. For 800×1080, w_ratio is under 1, so the width step is skipped;
                        // h_ratio is 2, giving 400×540.
                        if (w_ratio > 1) {
                            w = (int) (w / w_ratio);
                            h = (int) (h / w_ratio);
                            new StringBuilder().append("스캐일 된 width 사이즈 : ")
                                    .append(w).append(" , ").append(h);
                            DebugLog.verbose();
                        }
                        h_ratio = (float) h / 540;
                        if (h_ratio > 1) {
                            w = (int) (w / h_ratio);
                            h = (int) (h / h_ratio);
                            new StringBuilder().append("스캐일 된 height 사이즈 : ")
                                    .append(w).append(" , ").append(h);
                            DebugLog.verbose();
                        }

                        //이미지 레이아웃 설정
                        imageLayoutParms = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
                        // The view takes the scaled pixel size, so the row height follows the
                        // image's proportions.
                        imageLayoutParms.width = w;
                        imageLayoutParms.height = h;
                        holder.imageView.setLayoutParams(imageLayoutParms);
                        // Glide loads the file with override 960×540 and centerCrop, caching the
                        // source on disk, and draws it into the view sized above.
                        Glide.with(this.getContext()).load(Uri.fromFile(file)).override(960, 540).centerCrop()
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE).crossFade().into(holder.imageView);
                        // The click is attached to textContainer rather than imageView; the
                        // listener keeps this call's position.
                        clickTarget = holder.textContainer;

                        clickListener = new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                ChatMessageAdapter.dispatchImageClick(ChatMessageAdapter.this, position);
                            }
                        };
                    } else {
                        // When the file is absent, a 300×300 placeholder drawable is shown and a
                        // click goes to the missing-image callback.
                        Glide.with(this.getContext()).load(R.drawable.btn_del_gray).override(300, 300).centerCrop()
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE).crossFade().into(holder.imageView);
                        clickTarget = holder.textContainer;
                        clickListener = new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                ChatMessageAdapter.dispatchMissingImageClick(ChatMessageAdapter.this, position);
                            }
                        };
                    }

                    clickTarget.setOnClickListener(clickListener);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Glide.with(this.getContext()).load(R.drawable.btn_del_gray).override(300, 300).centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE).crossFade().into(holder.imageView);
                    holder.textContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            ChatMessageAdapter.dispatchMissingImageRetry(ChatMessageAdapter.this, position);
                        }
                    });
                }
                RelativeLayout container;
                int background;
                if (this.getItem(position).isRecved()) {
                    container = holder.msgContainer;
                    background = R.drawable.chatfrom_bg;
                } else {
                    container = holder.msgContainer;
                    background = R.drawable.chatto_bg;
                }
                container.setBackgroundResource(background);
            } else {
                // Types 15 and 17 show icon_call_o and type 16 shows icon_call_x, each after
                // binding the text. Type 17 then writes the raw message into msgText, which
                // replaces any split text. Other types leave only the bubble container visible.
                if (type == 15) {
                    this.bindTranslatedText(holder, position);
                    holder.chatImage.setImageResource(R.drawable.icon_call_o);
                    holder.chatImage.setVisibility(View.VISIBLE);

                } else if (type == 16) {
                    this.bindTranslatedText(holder, position);
                    holder.chatImage.setImageResource(R.drawable.icon_call_x);
                    holder.chatImage.setVisibility(View.VISIBLE);
                } else if (type == 17) {
                    this.bindTranslatedText(holder, position);
                    String msg = this.getItem(position).getMsg();
                    holder.chatImage.setImageResource(R.drawable.icon_call_o);
                    holder.chatImage.setVisibility(View.VISIBLE);
                    holder.msgText.setText(msg);
                    holder.msgText.setVisibility(View.VISIBLE);
                }
            }
        }

        RelativeLayout.LayoutParams clockParams = (RelativeLayout.LayoutParams) holder.clockText.getLayoutParams();
        // Like the text container's rules, both clock rules are cleared first. The clock sits
        // after the text container for received rows and before it for sent rows.
        clockParams.removeRule(RelativeLayout.END_OF);
        clockParams.removeRule(RelativeLayout.START_OF);
        if (recved) {
            clockParams.addRule(RelativeLayout.END_OF, R.id.chat_item_text_container);
        } else {
            clockParams.addRule(RelativeLayout.START_OF, R.id.chat_item_text_container);
        }

        holder.clockText.setLayoutParams(clockParams);
        RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) holder.textContainer.getLayoutParams();
        // The margin is reset to zero on every bind; only some neighbour cases below add a 50px
        // bottom margin.
        containerParams.setMargins(0, 0, 0, 0);
        holder.textContainer.setLayoutParams(containerParams);
        // The clock and name start hidden, and exactly one of the branches below decides them.
        holder.clockText.setVisibility(View.GONE);
        holder.nameText.setVisibility(View.GONE);
        ChatContent item = this.getItem(position);
        int next = position + 1;
        // The last row always shows its clock, and a single-item list also lands here because next
        // equals getCount(). A received last row hides its name only when the previous item has
        // the same sender and AppUtils.isSameBeforeColon is false for the two times.
        if (next == this.getCount()) {
            holder.clockText.setVisibility(View.VISIBLE);
            if (item.isRecved()) {
                TextView nameView;
                int visibility;
                if (position != 0) {
                    int previous = position - 1;
                    if (isSameSender(item, this.getItem(previous))) {
                        if (AppUtils.isSameBeforeColon(this.getItem(previous).getTime(), item.getTime())) {
                            nameView = holder.nameText;
                            visibility = View.VISIBLE;
                        } else {
                            nameView = holder.nameText;
                            visibility = View.GONE;
                        }
                    } else {
                        visibility = View.VISIBLE;
                        nameView = holder.nameText;
                    }
                } else {
                    visibility = View.VISIBLE;
                    nameView = holder.nameText;
                }

                nameView.setVisibility(visibility);
            }


        } else if (position != 0) {

            // Middle rows compare both the sender and AppUtils.isSameBeforeColon with each
            // neighbour.
            ChatContent nextItem = this.getItem(next);
            ChatContent prevItem = this.getItem(position - 1);
            boolean sameAsPrevious = isSameSender(prevItem, item);
            boolean sameAsNext = isSameSender(nextItem, item);
            boolean sameMinuteAsNext = AppUtils.isSameBeforeColon(item.getTime(), nextItem.getTime());
            boolean sameMinuteAsPrevious = AppUtils.isSameBeforeColon(prevItem.getTime(), item.getTime());
            // Same sender on both sides. In both inner branches, the clock and the 50px margin
            // appear exactly when isSameBeforeColon(item, next) is true. The result for the
            // previous item only decides whether a received row shows its name.
            if (sameAsPrevious && sameAsNext) {
                DebugLog.debug();
                if (item.isRecved()) {
                    holder.nameText.setVisibility(View.GONE);
                }

                if (sameMinuteAsPrevious) {
                    //받은 메시지면 이름 보여줌
                    if (item.isRecved()) {
                        holder.nameText.setVisibility(View.VISIBLE);
                    }
                    //다음 메시지와 시간 같음
                    if (sameMinuteAsNext) {
                        holder.clockText.setVisibility(View.VISIBLE);
                        containerParams.setMargins(0, 0, 0, 50);
                        holder.textContainer.setLayoutParams(containerParams);
                    }
                } else if (!sameMinuteAsNext) {
                    holder.clockText.setVisibility(View.GONE);
                } else {
                    holder.clockText.setVisibility(View.VISIBLE);
                    containerParams.setMargins(0, 0, 0, 50);
                    holder.textContainer.setLayoutParams(containerParams);
                }
            } else if (!sameAsPrevious && !sameAsNext) {
                // A sender that differs from both neighbours always shows its clock and margin,
                // and its name when received.
                DebugLog.debug();
                //시계 보여줌
                holder.clockText.setVisibility(View.VISIBLE);
                if (item.isRecved()) {
                    holder.nameText.setVisibility(View.VISIBLE);
                }

                containerParams.setMargins(0, 0, 0, 50);
                holder.textContainer.setLayoutParams(containerParams);
            } else if (!sameAsPrevious) {
                // A row that starts a run shows its name when received. Its clock appears only
                // when isSameBeforeColon with the next item is true, and no margin is added.
                DebugLog.debug();
                if (item.isRecved()) {
                    holder.nameText.setVisibility(View.VISIBLE);
                }
                //시계 보여줌
                if (sameMinuteAsNext) {
                    holder.clockText.setVisibility(View.VISIBLE);
                } else {
                    holder.clockText.setVisibility(View.GONE);
                }
            } else {
                // A row that ends a run always shows its clock. Its name (when received) and the
                // margin appear only when isSameBeforeColon with the previous item is true.
                DebugLog.debug();
                if (!sameMinuteAsPrevious) {
                    holder.clockText.setVisibility(View.VISIBLE);

                    if (item.isRecved()) {
                        holder.nameText.setVisibility(View.GONE);
                    }
                } else {
                    holder.clockText.setVisibility(View.VISIBLE);

                    if (item.isRecved()) {
                        holder.nameText.setVisibility(View.VISIBLE);
                    }

                    containerParams.setMargins(0, 0, 0, 50);
                    holder.textContainer.setLayoutParams(containerParams);
                }
            }
        } else {
            // The first row of a list with more than one item is judged against the next item
            // only. A different sender gives clock, name and margin. The same sender always shows
            // the name; the clock and margin appear only when isSameBeforeColon with the next item
            // is true.
            ChatContent nextItem = this.getItem(next);
            boolean sameMinuteAsNext = AppUtils.isSameBeforeColon(item.getTime(), nextItem.getTime());
            if (!isSameSender(item, nextItem)) {
                holder.clockText.setVisibility(View.VISIBLE);
                if (item.isRecved()) {
                    holder.nameText.setVisibility(View.VISIBLE);
                }

                containerParams.setMargins(0, 0, 0, 50);
                holder.textContainer.setLayoutParams(containerParams);
            } else if (!sameMinuteAsNext) {
                holder.clockText.setVisibility(View.GONE);
                if (item.isRecved()) {
                    holder.nameText.setVisibility(View.VISIBLE);
                }
            } else {
                holder.clockText.setVisibility(View.VISIBLE);
                if (item.isRecved()) {
                    holder.nameText.setVisibility(View.VISIBLE);
                }
                containerParams.setMargins(0, 0, 0, 50);
                holder.textContainer.setLayoutParams(containerParams);
            }
        }

        // Set again on every bind so that the handler uses this row's current position. Returning
        // true consumes the long press.
        holder.textContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View v) {
                ChatMessageAdapter.this.listener.onMessageLongClick(position);
                return true;
            }
        });
        return itemView;
    }

    /**
     * Holds the views found once per inflated row, so that rebinding does not call findViewById
     * again.
     */
    final class ChatMessageViewHolder {
        TextView dateAnchor;
        ImageView chatImage;
        RelativeLayout textContainer;
        RelativeLayout msgContainer;
        TextView nameText;
        TextView msgText;
        TextView clockText;
        TextView translatedText;
        TextView fileText;
        ImageView imageView;

        private ChatMessageViewHolder() {
        }
    }

    /**
     * onImageClick receives the message text as the file name plus the received flag.
     * onMissingImageClick takes no arguments, so the receiver cannot tell which row was clicked.
     */
    public interface MessageActionListener {
        void onMessageLongClick(int position);

        void onImageClick(String fileName, boolean recved);

        void onMissingImageClick();
    }
}
