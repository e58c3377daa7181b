/*
 * Binds servers to rows with flag, country, city and ping, and marks the row equal to lastSelect.
 * The list reference comes from the caller (MainActivity passes Constant.freeServices), so changes
 * to that list show after notifyDataSetChanged. A tap calls MainActivity.selectServer with that
 * row's server.
 */
package base.appservice.com.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import base.appservice.com.MainActivity;
import base.appservice.com.R;
import base.appservice.com.models.response.ServerResponse;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * The server list. lastSelect is the row marked as chosen; a tap hands the row's server to
 * MainActivity.
 */
public class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.ViewHolder> {
    public ServerResponse.Data.Items lastSelect;
    private final List<ServerResponse.Data.Items> servers;
    private final MainActivity activity;

    public ServerAdapter(List<ServerResponse.Data.Items> servers, MainActivity activity) {
        this.servers = servers;
        this.activity = activity;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_server, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ServerResponse.Data.Items server = servers.get(position);
        // Glide loads the flag from the server's flag value into the row asynchronously.
        Glide.with(activity).load(server.getFlag()).into(holder.imgFlag);
        holder.tvCountry.setText(server.getCountry().getName());
        holder.tvCity.setText(server.getCity());
        // The ping is cut down to an int, not rounded: 42.9 shows as "42 ms".
        holder.tvPing.setText((int) server.getPing() + " ms");
        // Equality is by id only. INVISIBLE keeps the mark's space, so rows stay aligned whether
        // or not they are selected.
        holder.imgSelected.setVisibility(server.equals(lastSelect) ? View.VISIBLE : View.INVISIBLE);
        // The listener is reset on each bind, so a recycled row hands over its current server.
        holder.itemView.setOnClickListener(v -> activity.selectServer(server));
    }

    @Override
    public int getItemCount() {
        return servers.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgFlag, imgSelected;
        TextView tvCountry, tvCity, tvPing;

        ViewHolder(View view) {
            super(view);
            imgFlag = view.findViewById(R.id.imgFlag);
            imgSelected = view.findViewById(R.id.imgSelected);
            tvCountry = view.findViewById(R.id.tvCountry);
            tvCity = view.findViewById(R.id.tvCity);
            tvPing = view.findViewById(R.id.tvPing);
        }
    }
}
