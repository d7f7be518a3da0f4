/*
 * Lists purchasable items fetched from "shop/items" and starts a purchase for the one tapped.
 * loadItems refills itemList in place and notifies the adapter built from it. Tapping an item
 * opens showPayDialog, whose chosen row picks a pay-type code that createOrder posts with the item
 * id to "shop/buy". The returned pay_url is opened with ACTION_VIEW so an outside app handles
 * payment.
 */
package com.aldenia.app.ui.shop;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldenia.app.R;
import com.aldenia.app.adapter.ShopAdapter;
import com.aldenia.app.api.ApiClient;
import com.aldenia.app.model.ShopItem;
import com.aldenia.app.utils.ToastUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopFragment extends Fragment {
    private ApiClient apiClient;
    private RecyclerView recyclerView;
    private ShopAdapter adapter;
    /**
     * Filled in place by loadItems, which then calls notifyDataSetChanged on the adapter
     * constructed with it.
     */
    private List<ShopItem> itemList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop, container, false);
        apiClient = ApiClient.getInstance(requireContext());

        recyclerView = view.findViewById(R.id.recyclerView);
        adapter = new ShopAdapter(itemList, item -> showPayDialog(item));
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        loadItems();
        return view;
    }

    private void loadItems() {
        apiClient.get("shop/items", JSONArray.class, new ApiClient.Callback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray data) {
                // The user may have left before the answer came; the fragment then has no context.
                if (getContext() == null) return;
                try {
                    // Cleared first so a reload replaces the entries instead of appending
                    // duplicates.
                    itemList.clear();
                    for (int i = 0; i < data.length(); i++) {
                        Gson gson = new Gson();
                        ShopItem item = gson.fromJson(
                                data.getJSONObject(i).toString(), ShopItem.class);
                        itemList.add(item);
                    }
                    // Reached only after every element parsed; a failure jumps to the toast below
                    // without this call.
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    ToastUtils.show(requireContext(), "加载失败");
                }
            }

            @Override
            public void onError(String msg) {
                if (getContext() == null) return;
                ToastUtils.show(requireContext(), msg);
            }
        });
    }

    private void showPayDialog(ShopItem item) {
        // Paired by index with types below: the row index the dialog passes as which selects the
        // code at the same position, e.g. the second row sends the second code.
        String[] methods = {"支付宝", "微信支付", "QQ钱包"};
        String[] types = {"alipay", "wxpay", "qqpay"};
        new AlertDialog.Builder(requireContext())
                .setTitle("选择支付方式 - " + item.getName())
                .setItems(methods, (d, which) -> createOrder(item, types[which]))
                .show();
    }

    private void createOrder(ShopItem item, String payType) {
        Map<String, String> params = new HashMap<>();
        // The id is converted to a string because the request parameters map strings to strings.
        params.put("item_id", String.valueOf(item.getId()));
        params.put("pay_type", payType);

        apiClient.post("shop/buy", params, JSONObject.class, new ApiClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                if (getContext() == null) return;
                try {
                    // getString throws if pay_url is absent, and startActivity throws if no app
                    // can open the URL; both end in the failure toast, and the success toast shows
                    // only after the intent starts.
                    String payUrl = data.getString("pay_url");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(payUrl));
                    startActivity(intent);
                    ToastUtils.show(requireContext(), "订单已创建，正在跳转支付");
                } catch (Exception e) {
                    ToastUtils.show(requireContext(), "跳转失败");
                }
            }

            @Override
            public void onError(String msg) {
                if (getContext() == null) return;
                ToastUtils.show(requireContext(), msg);
            }
        });
    }
}
