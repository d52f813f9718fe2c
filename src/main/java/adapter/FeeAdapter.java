/*
 * Binds each FeeItem to a fee_item row showing title, due date, total, balance and a Due or Paid
 * label taken from the status code. The Pay button shows only when the status is "2" and the
 * gateway flag is "Yes". A tap on Pay hands the row's position and fee fields to the
 * FeeItemListener set through setFeeItemListener, and the owning screen starts the payment from
 * there.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pridevio.Capstone_School.R;

import java.util.ArrayList;

import model.FeeItem;

/** A row per fee, with a Pay button where the gateway is enabled and a balance is due. */
public class FeeAdapter extends ArrayAdapter<FeeItem> {
    public interface FeeItemListener {
        /**
         * The adapter passes the row position as id and the item's balance for both amount and
         * balance.
         */
        void startPayment(int id, String amount, String balance, String status, String dueDate, String feeDtsId);
    }

    private FeeItemListener listener;

    public FeeAdapter(Context context, ArrayList<FeeItem> feeItems, String academicYear) {
        super(context, R.layout.fee_item, feeItems);
    }

    public void setFeeItemListener(FeeItemListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list offers one, so every field below, including the
        // Pay button's visibility and listener, must be set again on each call.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.fee_item, parent, false);
        FeeItem item = getItem(position);
        ((TextView) row.findViewById(R.id.fee_title)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.fee_term_date)).setText("Due: " + item.getTermDate());
        ((TextView) row.findViewById(R.id.fee_total)).setText("Total: " + item.getTotalFee());
        ((TextView) row.findViewById(R.id.fee_balance)).setText("Balance: " + item.getBalance());
        // Any status other than "2", such as "1", is shown as Paid.
        boolean due = item.getStatus().equals("2");
        ((TextView) row.findViewById(R.id.fee_status)).setText(due ? "Due" : "Paid");
        View pay = row.findViewById(R.id.fee_pay);
        pay.setVisibility(due && item.getGatewayEnabled().equals("Yes") ? View.VISIBLE : View.GONE);
        // The listener is replaced on every bind, so a recycled row always pays for the item it
        // now shows.
        pay.setOnClickListener(v -> listener.startPayment(position, item.getBalance(), item.getBalance(),
                item.getStatus(), item.getTermDate(), item.getFeeDtsId()));
        return row;
    }
}
