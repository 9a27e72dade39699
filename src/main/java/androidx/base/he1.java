package androidx.base;

import android.view.View;
import android.widget.Toast;

import com.jalrezo.llq.osc.ui.activity.DeviceMarketActivity;
import com.jalrezo.llq.osc.ui.activity.ShareImageActivity;

public class he1 implements View.OnClickListener {
    public final int kind;
    public final Object a;

    /** The poster maker's "close preview". */
    public he1(ShareImageActivity activity) {
        kind = 0;
        a = activity;
    }

    /** The device market's recharge button: shows the category that sells balance ("money" goods). */
    public he1(DeviceMarketActivity activity) {
        kind = 1;
        a = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                ((ShareImageActivity) a).previewContainer.setVisibility(View.GONE);
                break;
            case 1:
                DeviceMarketActivity activity = (DeviceMarketActivity) a;
                for (DeviceMarketActivity.Goods good : activity.allGoods) {
                    if ("money".equals(good.type)) {
                        activity.selectedCategoryId = good.categoryId;
                        activity.categoryAdapter.notifyDataSetChanged();
                        activity.filterGoods();
                        return;
                    }
                }
                Toast.makeText(activity, "暂无充值商品", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
