// Small working stand-in for the BottomDialog UI library (rebus.bottomdialog), which no registry here serves.
// A dialog at the bottom of the window: the title, then one row per item of the inflated menu. Each row is a
// TextView whose view id is the item's id; a tap calls the listener with that id and closes the dialog.
package rebus.bottomdialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public class BottomDialog {
    public interface OnItemSelectedListener {
        boolean onItemSelected(int id);
    }

    private final Context context;
    private final Dialog dialog;
    private final LinearLayout content;
    private final TextView title;
    private final int pad;
    private OnItemSelectedListener listener;

    public BottomDialog(Context context) {
        this.context = context;
        pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        title = row("");
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setVisibility(View.GONE);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    private TextView row(CharSequence text) {
        TextView v = new TextView(context);
        v.setText(text);
        v.setTextColor(Color.BLACK);
        v.setPadding(pad, pad, pad, pad);
        content.addView(v, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        return v;
    }

    public void title(String text) {
        title.setText(text);
        title.setVisibility(View.VISIBLE);
    }

    public void canceledOnTouchOutside(boolean cancel) { dialog.setCanceledOnTouchOutside(cancel); }

    public void cancelable(boolean cancelable) { dialog.setCancelable(cancelable); }

    public void inflateMenu(int menuRes) {
        Menu menu = new PopupMenu(context, new View(context)).getMenu();
        new MenuInflater(context).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue;
            TextView v = row(item.getTitle());
            v.setId(item.getItemId());
            v.setOnClickListener(clicked -> {
                if (listener != null) listener.onItemSelected(item.getItemId());
                dialog.dismiss();
            });
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) { this.listener = listener; }

    public void show() { dialog.show(); }
}
