/*
 * Shows a store screen with a category column, a goods list fetched from the goods_list endpoint
 * and a card with the signed-in user's balance and points, and opens a purchase dialog for an
 * item. The full result set lives in allGoods, and filterGoods copies the items that match
 * selectedCategoryId and filterType into visibleGoods, which is the only list GoodsAdapter reads.
 * CategoryAdapter draws from categories, and a tap on a category changes the selection and
 * refilters. refreshBalance copies the stored user's money into balance, which the buy dialog
 * shows on its balance-pay option. Each onResume refreshes that card and, if pendingOrderId is
 * set, asks pay_res about it once.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.base.ApiUtils;
import androidx.base.UserService;
import androidx.base.ViewInflater;
import androidx.base.GoodsFailedTask;
import androidx.base.he1;
import androidx.base.hk;
import androidx.base.PurchaseConfirmListener;
import androidx.base.PayResultCallback;
import androidx.base.SignHelper;
import androidx.base.MarketUserInfoCallback;
import androidx.base.ApiRequest;
import androidx.base.ApiResponse;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.beanry.ReUserBean;

import java.util.ArrayList;
import java.util.List;

import me.jessyan.autosize.internal.CustomAdapt;

import okhttp3.Response;

/**
 * The two CustomAdapt overrides below make AndroidAutoSize scale this screen so that its width
 * counts as 360dp.
 */
public class DeviceMarketActivity extends AppCompatActivity implements CustomAdapt {
    // 分类列表
    public List<Category> categories = new ArrayList<>();
    // 全部商品数据
    public List<Goods> allGoods = new ArrayList<>();
    // 当前显示的商品（筛选后）
    public List<Goods> visibleGoods = new ArrayList<>();
    // 当前选中的分类ID，0表示全部
    public int selectedCategoryId = 0;
    // 商品类型筛选：all/virtual/physical
    public String filterType = "all";
    
    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView categoryList;
    public RecyclerView goodsList;
    public View emptyState;
    public View loadingState;
    public LinearLayout balanceCard;
    public TextView moneyText;
    public TextView fenText;
    public TextView emptyText;
    public CategoryAdapter categoryAdapter;
    public GoodsAdapter goodsAdapter;
    // 用户余额
    public double balance = 0.0;
    
    // 待查询订单ID
    public String pendingOrderId;
    
    // 商品类
    public static class Goods {
        public int id;
        public String name;
        public double price;
        public String description;
        /**
         * -1 means unlimited stock and 0 means sold out, and the list row and the buy dialog both
         * branch on these two values.
         */
        public int stock;
        /**
         * The description fallback and the list row's icon choice both branch on this value.
         */
        public String type;        // vip（天会员）, fen（积分）, money（余额）
        public int amount;         // 对应类型的数量
        public boolean isPhysical; // 是否实物商品
        public String imageUrl;    // 商品图片URL
        /**
         * Compared with selectedCategoryId in filterGoods, where category 0 matches every item.
         */
        public int categoryId;     // 所属分类ID
        public int salesCount;     // 销量
        /**
         * Zero or less counts as no limit, and the dialog then allows up to the stock, or up to 10
         * when the stock is unlimited.
         */
        public int purchaseLimit;  // 限购数量
    }
    
    // 分类类
    public static class Category {
        public int id;
        public String name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The adapters are attached before refreshBalance and loadGoods run, so both lists are in
        // place before any loaded data is shown.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_shebeishichang);
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());

        swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        categoryList = findViewById(R.id.rvCategory);
        goodsList = findViewById(R.id.rvGoods);
        emptyState = findViewById(R.id.emptyState);
        loadingState = findViewById(R.id.loadingState);
        balanceCard = findViewById(R.id.balanceCard);
        moneyText = findViewById(R.id.tvMoney);
        fenText = findViewById(R.id.tvFen);
        emptyText = findViewById(R.id.emptyText);

        // 充值按钮
        TextView btnRecharge = findViewById(R.id.btnRecharge);
        // The recharge button is looked up with a null check, so a layout without it still loads.
        if (btnRecharge != null) {
            btnRecharge.setOnClickListener(new he1(this));
        }

        // 添加"全部"分类
        Category allCategory = new Category();
        // Id 0 matches the default selectedCategoryId, so this entry starts highlighted, and
        // filterGoods treats 0 as no category filter.
        allCategory.id = 0;
        allCategory.name = "全部";
        categories.add(allCategory);

        // 初始化分类列表适配器
        categoryAdapter = new CategoryAdapter();
        categoryList.setLayoutManager(new LinearLayoutManager(this));
        categoryList.setAdapter(categoryAdapter);

        // 初始化商品列表适配器
        goodsAdapter = new GoodsAdapter();
        goodsList.setLayoutManager(new LinearLayoutManager(this));
        goodsList.setAdapter(goodsAdapter);

        // 下拉刷新
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.mobile_primary));
        // Pull-to-refresh runs the same loadGoods as the first load, so it shows the loading view
        // and hides the empty view in the same way.
        swipeRefreshLayout.setOnRefreshListener(this::loadGoods);

        // 加载用户信息
        refreshBalance();
        // 加载商品列表
        loadGoods();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshBalance();
        
        // 如果有待查询的订单，查询支付结果
        if (pendingOrderId != null) {
            ReUserBean userBean = UserService.getUser("");
            if (userBean != null && userBean.msg != null) {
                String payResultUrl = ApiUtils.buildUrl("pay_res");
                new ApiRequest<String>(payResultUrl)
                        .params("oid", pendingOrderId, new boolean[0])
                        .params("t", System.currentTimeMillis() / 1000L, new boolean[0])
                        .params("sign", SignHelper.sign("oid=", pendingOrderId), new boolean[0])
                        .execute(new PayResultCallback(this, userBean));
            }
            // The id is cleared whether or not a request was sent, so a later resume never queries
            // the same order again.
            pendingOrderId = null;
        }
    }

    @Override
    public float getSizeInDp() {
        return 360f;
    }

    @Override
    public boolean isBaseOnWidth() {
        return true;
    }

    /**
     * A missing user or an empty token hides the balance card and leaves balance and both texts
     * unchanged.
     */
    public final void refreshBalance() {
        ReUserBean userBean = UserService.getUser("");
        if (userBean == null
                || !ApiUtils.isNotEmpty(userBean.msg.token)) {
            balanceCard.setVisibility(View.GONE);
            return;
        }
        balanceCard.setVisibility(View.VISIBLE);
        if (userBean.msg.info != null) {
            if (userBean.msg.info.money != null) {
                try {
                    // Commas are stripped only for parsing. For example "1,234.50" gives balance
                    // 1234.5, while the label still shows "¥1,234.50". A value that cannot be
                    // parsed sets balance to 0 and is still displayed as text.
                    balance = Double.parseDouble(userBean.msg.info.money.replace(",", ""));
                } catch (Exception e) {
                    balance = 0.0;
                }
                moneyText.setText("¥" + userBean.msg.info.money);
            }
            if (userBean.msg.info.fen != null) {
                fenText.setText(String.valueOf(userBean.msg.info.fen));
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void loadGoods() {
        // Shows the loading view and hides the empty view before the request, so a refresh never
        // shows a stale empty message over the spinner.
        loadingState.setVisibility(View.VISIBLE);
        emptyState.setVisibility(View.GONE);

        String goodsUrl = ApiUtils.buildUrl("goods_list");

        new ApiRequest<String>(goodsUrl)
                .execute(new androidx.base.ApiCallback() {
                    @Override
                    public String convertResponse(Response response) throws Throwable {
                        // Reads the body as text, and a response without a body becomes an empty
                        // string.
                        return response.body() != null ? response.body().string() : "";
                    }

                    @Override
                    public void onSuccess(ApiResponse rsp) {
                        // Success and error are both posted with runOnUiThread, because the views
                        // they update may only be touched on the UI thread.
                        runOnUiThread(new hk(DeviceMarketActivity.this, rsp));
                    }

                    @Override
                    public void onError(ApiResponse response) {
                        runOnUiThread(new GoodsFailedTask(DeviceMarketActivity.this));
                    }
                });
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void filterGoods() {
        // Rebuilds visibleGoods from allGoods on each call, so it must run again after allGoods or
        // either filter changes. GoodsAdapter indexes into this list by position.
        visibleGoods.clear();
        
        for (Goods good : allGoods) {
            // 按分类筛选
            if (selectedCategoryId != 0 && good.categoryId != selectedCategoryId) {
                continue;
            }
            
            // 按类型筛选
            if ("virtual".equals(filterType) && good.isPhysical) {
                continue;
            }
            if ("physical".equals(filterType) && !good.isPhysical) {
                continue;
            }
            
            visibleGoods.add(good);
        }
        
        goodsAdapter.notifyDataSetChanged();
        
        // 显示空状态
        if (visibleGoods.isEmpty() && !allGoods.isEmpty()) {
            emptyState.setVisibility(View.VISIBLE);
            emptyText.setText("该分类暂无商品");
        } else if (!visibleGoods.isEmpty()) {
            emptyState.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the message and shows the empty view, but leaves the loading view and the goods list as
     * they are.
     */
    public static void showEmptyState(DeviceMarketActivity activity, String message) {
        activity.emptyState.setVisibility(View.VISIBLE);
        activity.emptyText.setText(message);
    }

    public final String getGoodsDescription(Goods good) {
        // A non-empty description always wins. Otherwise the text is built from type and amount,
        // for example type "vip" with amount 30 gives "30天会员". type must not be null here, since a
        // switch on a null String throws.
        if (good.description != null && !good.description.isEmpty()) {
            return good.description;
        }
        switch (good.type) {
            case "vip":
                return good.amount + "天会员";
            case "fen":
                return good.amount + "积分";
            case "money":
                return "¥" + good.amount + "余额";
            default:
                return good.isPhysical ? "实物商品" : "虚拟商品";
        }
    }

    /**
     * A user with no token gets a toast and is sent to PhoneLoginActivity instead of seeing the
     * dialog.
     */
    public static void showBuyDialog(DeviceMarketActivity activity, Goods good) {
        ReUserBean userBean = UserService.getUser("");
        if (userBean == null || !ApiUtils.isNotEmpty(userBean.msg.token)) {
            Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
            activity.startActivity(new Intent(activity, PhoneLoginActivity.class));
            return;
        }

        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_buy_goods, null);
        
        TextView goodsNameText = dialogView.findViewById(R.id.tvGoodsName);
        TextView goodsDescText = dialogView.findViewById(R.id.tvGoodsDesc);
        TextView stockInfoText = dialogView.findViewById(R.id.tvStockInfo);
        TextView unitPriceText = dialogView.findViewById(R.id.tvUnitPrice);
        TextView priceText = dialogView.findViewById(R.id.tvPrice);
        View llPhysicalTip = dialogView.findViewById(R.id.llPhysicalTip);
        View llQuantity = dialogView.findViewById(R.id.llQuantity);
        TextView tvQuantity = dialogView.findViewById(R.id.tvQuantity);
        TextView btnMinus = dialogView.findViewById(R.id.btnMinus);
        TextView btnPlus = dialogView.findViewById(R.id.btnPlus);
        RadioGroup payTypeGroup = dialogView.findViewById(R.id.rgPayType);
        RadioButton rbBalance = dialogView.findViewById(R.id.rbBalance);
        TextView btnCancel = dialogView.findViewById(R.id.btnCancel);
        TextView btnConfirm = dialogView.findViewById(R.id.btnConfirm);

        goodsNameText.setText(good.name);
        unitPriceText.setText(String.format("¥%.2f", good.price));
        goodsDescText.setText(activity.getGoodsDescription(good));
        
        if (stockInfoText != null) {
            // Uses the same stock codes as the list row: -1 shows plenty in green, up to 10 shows
            // the remaining count in orange, and more than 10 shows the count in grey.
            if (good.stock == -1) {
                stockInfoText.setText("库存充足");
                stockInfoText.setTextColor(0xFF34C759);
            } else if (good.stock <= 10) {
                stockInfoText.setText("仅剩" + good.stock + "件");
                stockInfoText.setTextColor(0xFFFF9500);
            } else {
                stockInfoText.setText("库存" + good.stock + "件");
                stockInfoText.setTextColor(0xFF8E8E93);
            }
        }
        
        if (good.isPhysical && llPhysicalTip != null) {
            llPhysicalTip.setVisibility(View.VISIBLE);
        }

        // Shows the balance last read by refreshBalance, not a newly fetched value.
        rbBalance.setText(String.format("余额支付 (¥%.2f)", activity.balance));

        // 购买数量
        final int[] quantity = {1};
        // A stock of -1 means unlimited, so only purchaseLimit applies. Otherwise the cap is the
        // smaller of stock and purchaseLimit, or the stock alone when there is no purchaseLimit.
        // With stock 20 and purchaseLimit 3 the cap is 3; with stock 3 and no limit it is 3.
        int limit = good.stock == -1 ? good.purchaseLimit
                : good.purchaseLimit <= 0 ? good.stock : Math.min(good.stock, good.purchaseLimit);
        // 未限购时最多可选10件
        int maxQuantity = limit <= 0 ? 10 : limit;
        
        // Only physical goods make the quantity row visible here. The count starts at 1, and
        // without the row's buttons it stays at 1.
        if (good.isPhysical && llQuantity != null) {
            llQuantity.setVisibility(View.VISIBLE);
        }

        // Shared by both buttons and the first draw, so the count, the total and the button
        // dimming always change together. For example a price of 12.5 with a count of 3 shows
        // "¥37.50".
        Runnable updatePrice = () -> {
            if (tvQuantity != null) {
                tvQuantity.setText(String.valueOf(quantity[0]));
            }
            if (priceText != null) {
                priceText.setText(String.format("¥%.2f", good.price * quantity[0]));
            }
            if (btnMinus != null) {
                // A dimmed button marks the end of the range: minus at 1, plus at maxQuantity.
                btnMinus.setAlpha(quantity[0] > 1 ? 1.0F : 0.5F);
            }
            if (btnPlus != null) {
                btnPlus.setAlpha(quantity[0] < maxQuantity ? 1.0F : 0.5F);
            }
        };
        updatePrice.run();

        if (btnMinus != null) {
            btnMinus.setOnClickListener(v -> {
                if (quantity[0] > 1) {
                    quantity[0]--;
                    updatePrice.run();
                }
            });
        }

        if (btnPlus != null) {
            btnPlus.setOnClickListener(v -> {
                // A tap past the cap only shows a toast. With a cap of 3, a fourth tap shows
                // "最多可购买3件".
                if (quantity[0] < maxQuantity) {
                    quantity[0]++;
                    updatePrice.run();
                } else {
                    Toast.makeText(activity, "最多可购买" + maxQuantity + "件", Toast.LENGTH_SHORT).show();
                }
            });
        }

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(dialogView)
                .create();
        
        if (dialog.getWindow() != null) {
            // A transparent window background means the inflated layout's own background is what
            // shows around the content.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        // The listener gets the same quantity array that the buttons change, so at confirm time it
        // sees the count as last set.
        btnConfirm.setOnClickListener(new PurchaseConfirmListener(activity, payTypeGroup, good, quantity, dialog));

        dialog.show();
    }

    public static void showPurchaseSuccess(DeviceMarketActivity activity, String orderId, String message, boolean isPhysical) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle("购买成功");
        String displayMessage = message;
        // The order line and the shipping note are added only when they apply. For example message
        // "OK" with order "A1" on a physical item shows OK, then the order number, then the
        // shipping note, with a blank line between each part.
        if (!orderId.isEmpty()) {
            displayMessage += "\n\n订单号: " + orderId;
        }
        if (isPhysical) {
            displayMessage += "\n\n请联系客服安排发货";
        }
        dialogBuilder.setMessage(displayMessage);
        // The button has an empty handler, so a tap only closes the dialog.
        dialogBuilder.setPositiveButton("确定", (dialog, which) -> {});
        dialogBuilder.show();
    }

    /**
     * The request carries the token, the current time in seconds and a SignHelper signature over
     * the token, and MarketUserInfoCallback handles the reply.
     */
    public static void fetchUserInfo(DeviceMarketActivity activity, String token) {
        String userInfoUrl = ApiUtils.buildUrl("get_info");
        new ApiRequest<String>(userInfoUrl)
                .params("token", token, new boolean[0])
                .params("t", System.currentTimeMillis() / 1000L, new boolean[0])
                .params("sign", SignHelper.sign("token=", token), new boolean[0])
                .execute(new MarketUserInfoCallback(activity));
    }

    // 分类适配器
    public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

        @NonNull
        @Override
        public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = ViewInflater.inflate(parent, R.layout.item_category, parent, false);
            return new CategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
            Category category = categories.get(position);
            
            if (holder.nameText != null) {
                holder.nameText.setText(category.name);
                // Colour, weight, indicator and background are set on every bind in both states,
                // because a recycled row would otherwise keep its old highlight.
                boolean selected = category.id == selectedCategoryId;
                holder.nameText.setTextColor(ContextCompat.getColor(getActivity(), 
                        selected ? R.color.mobile_primary : R.color.mobile_text_secondary));
                holder.nameText.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            }
            
            if (holder.indicator != null) {
                holder.indicator.setVisibility(category.id == selectedCategoryId ? View.VISIBLE : View.INVISIBLE);
            }
            
            holder.itemView.setBackgroundColor(category.id == selectedCategoryId ? 
                    ContextCompat.getColor(getActivity(), R.color.mobile_card_bg) : 
                    ContextCompat.getColor(getActivity(), R.color.mobile_bg));
            
            holder.itemView.setOnClickListener(v -> {
                // Redraws every row so the old and new highlights both change, then refilters the
                // goods list for the new category.
                selectedCategoryId = category.id;
                notifyDataSetChanged();
                filterGoods();
            });
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        private DeviceMarketActivity getActivity() {
            return DeviceMarketActivity.this;
        }

        public class CategoryViewHolder extends RecyclerView.ViewHolder {
            public TextView nameText;
            public View indicator;

            public CategoryViewHolder(@NonNull View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.tvName);
                indicator = itemView.findViewById(R.id.indicator);
            }
        }
    }

    // 商品适配器
    public class GoodsAdapter extends RecyclerView.Adapter<GoodsAdapter.GoodsViewHolder> {

        @NonNull
        @Override
        public GoodsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = ViewInflater.inflate(parent, R.layout.item_goods, parent, false);
            return new GoodsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull GoodsViewHolder holder, int position) {
            Goods good = visibleGoods.get(position);
            
            if (holder.name != null) holder.name.setText(good.name);
            if (holder.price != null) holder.price.setText(String.format("¥%.2f", good.price));
            if (holder.typeText != null) holder.typeText.setText(getActivity().getGoodsDescription(good));
            if (holder.sales != null) holder.sales.setText("已售" + good.salesCount);
            
            // 库存显示
            if (holder.stock != null) {
                // The stock label goes through four cases: hidden for -1, red "sold out" for 0,
                // orange count up to 10, and green count above 10.
                if (good.stock == -1) {
                    holder.stock.setVisibility(View.GONE);
                } else if (good.stock == 0) {
                    holder.stock.setVisibility(View.VISIBLE);
                    holder.stock.setText("已售罄");
                    holder.stock.setTextColor(0xFFFF3B30);
                } else if (good.stock <= 10) {
                    holder.stock.setVisibility(View.VISIBLE);
                    holder.stock.setText("仅剩" + good.stock + "件");
                    holder.stock.setTextColor(0xFFFF9500);
                } else {
                    holder.stock.setVisibility(View.VISIBLE);
                    holder.stock.setText("库存" + good.stock);
                    holder.stock.setTextColor(0xFF34C759);
                }
            }
            
            // 类型图标
            int iconRes = R.drawable.ic_crown;
            if ("fen".equals(good.type)) {
                iconRes = R.drawable.ic_coins;
            } else if ("money".equals(good.type)) {
                iconRes = R.drawable.ic_wallet;
            } else if (good.isPhysical) {
                iconRes = R.drawable.ic_store;
            }
            
            // A row shows either the remote image loaded with Glide or the type icon, never both,
            // and each branch sets both views because holders are reused.
            if (good.imageUrl != null && !good.imageUrl.isEmpty()) {
                if (holder.image != null) {
                    holder.image.setVisibility(View.VISIBLE);
                    com.bumptech.glide.Glide.with(getActivity())
                            .load(good.imageUrl)
                            .centerCrop()
                            .into(holder.image);
                }
                if (holder.defaultIconLayout != null) {
                    holder.defaultIconLayout.setVisibility(View.GONE);
                }
            } else {
                if (holder.image != null) holder.image.setVisibility(View.GONE);
                if (holder.defaultIconLayout != null) {
                    holder.defaultIconLayout.setVisibility(View.VISIBLE);
                    if (holder.typeIcon != null) holder.typeIcon.setImageResource(iconRes);
                }
            }
            
            // 售罄状态
            if (good.stock == 0) {
                if (holder.soldOut != null) holder.soldOut.setVisibility(View.VISIBLE);
                if (holder.buyButton != null) {
                    holder.buyButton.setText("已售罄");
                    holder.buyButton.setEnabled(false);
                    holder.buyButton.setAlpha(0.5F);
                }
                holder.itemView.setAlpha(0.7F);
            } else {
                if (holder.soldOut != null) holder.soldOut.setVisibility(View.GONE);
                if (holder.buyButton != null) {
                    holder.buyButton.setText("购买");
                    holder.buyButton.setEnabled(true);
                    holder.buyButton.setAlpha(1.0F);
                }
                holder.itemView.setAlpha(1.0F);
            }
            
            if (holder.buyButton != null) {
                // The buy button listener is set even on sold-out rows, but there the button is
                // disabled, so it does not fire.
                holder.buyButton.setOnClickListener(v -> showBuyDialog(getActivity(), good));
            }
            // A sold-out row opens no buy dialog, as its disabled buy button does not.
            holder.itemView.setOnClickListener(good.stock == 0 ? null : v -> showBuyDialog(getActivity(), good));
        }

        @Override
        public int getItemCount() {
            return visibleGoods.size();
        }

        private DeviceMarketActivity getActivity() {
            return DeviceMarketActivity.this;
        }

        public class GoodsViewHolder extends RecyclerView.ViewHolder {
            public ImageView image;
            public ImageView typeIcon;
            public LinearLayout defaultIconLayout;
            public TextView name;
            public TextView typeText;
            public TextView price;
            public TextView buyButton;
            public TextView stock;
            public TextView sales;
            public TextView soldOut;

            public GoodsViewHolder(@NonNull View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.ivImage);
                typeIcon = itemView.findViewById(R.id.ivTypeIcon);
                defaultIconLayout = itemView.findViewById(R.id.llDefaultIcon);
                name = itemView.findViewById(R.id.tvName);
                typeText = itemView.findViewById(R.id.tvTypeText);
                price = itemView.findViewById(R.id.tvPrice);
                buyButton = itemView.findViewById(R.id.btnBuy);
                stock = itemView.findViewById(R.id.tvStock);
                sales = itemView.findViewById(R.id.tvSales);
                soldOut = itemView.findViewById(R.id.tvSoldOut);
            }
        }
    }
}
