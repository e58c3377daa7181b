/*
 * Binds a list of notifications to rows showing title and message. The adapter keeps the caller's
 * list reference and the activity; a tap sends the row's id to the activity's readNotification.
 */
package base.appservice.com.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import base.appservice.com.R;
import base.appservice.com.activities.NotificationActivity;
import base.appservice.com.models.response.NotificationResponse;

import java.util.List;

/**
 * Notification rows with title and text; a tap marks the notification read.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {
    private final List<NotificationResponse.Data.Item> items;
    private final NotificationActivity activity;

    public NotificationAdapter(List<NotificationResponse.Data.Item> items, NotificationActivity activity) {
        this.items = items;
        this.activity = activity;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The item is captured per bind, so each click listener carries the id of the row it was
        // bound to.
        NotificationResponse.Data.Item item = items.get(position);
        holder.tvTitle.setText(item.getTitle());
        holder.tvMessage.setText(item.getMessage());
        // The listener is reset on every bind because holders are recycled across positions.
        holder.itemView.setOnClickListener(v -> activity.readNotification(item.getId()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up both text views once per holder, so binding only sets text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvMessage;

        ViewHolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tvTitle);
            tvMessage = view.findViewById(R.id.tvMessage);
        }
    }
}
