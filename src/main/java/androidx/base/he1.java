package androidx.base;

import android.view.View;
import android.widget.Toast;

import com.jalrezo.llq.osc.ui.activity.DeviceMarketActivity;

/** The device market's recharge button: shows the category that sells balance ("money" goods). */
public class he1 implements View.OnClickListener {
    public final DeviceMarketActivity activity;

    public he1(DeviceMarketActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        for (DeviceMarketActivity.Goods good : activity.allGoods) {
            if ("money".equals(good.type)) {
                activity.selectedCategoryId = good.categoryId;
                activity.categoryAdapter.notifyDataSetChanged();
                activity.filterGoods();
                return;
            }
        }
        Toast.makeText(activity, "暂无充值商品", Toast.LENGTH_SHORT).show();
    }
}
