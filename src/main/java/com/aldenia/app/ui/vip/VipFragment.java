/*
 * Shows the VIP screen with the signed-in user's membership status, expiry and storage use taken
 * from locally saved data, and a list of plans fetched from the server. Tapping a plan goes
 * through the adapter's click callback to a payment-method dialog. The chosen method then drives
 * an order request, and the payment URL it returns is opened outside the app. The plan list is one
 * list object shared with the adapter, so it is refilled in place and the adapter is notified.
 * Each network callback first checks that the fragment still has a context before it touches views
 * or shows toasts.
 */
package com.aldenia.app.ui.vip;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldenia.app.R;
import com.aldenia.app.adapter.VipAdapter;
import com.aldenia.app.api.ApiClient;
import com.aldenia.app.model.User;
import com.aldenia.app.model.VipPlan;
import com.aldenia.app.utils.FormatUtils;
import com.aldenia.app.utils.PrefUtils;
import com.aldenia.app.utils.ToastUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipFragment extends Fragment {

    private RecyclerView recyclerView;
    private VipAdapter adapter;
    /**
     * Passed to VipAdapter by reference and never reassigned, so clearing it and adding to it
     * changes what the adapter shows.
     */
    private List<VipPlan> planList = new ArrayList<>();
    private ApiClient apiClient;

    private TextView tvVipStatus, tvVipExpire, tvStorageInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vip, container, false);
        apiClient = ApiClient.getInstance(requireContext());

        recyclerView = view.findViewById(R.id.recyclerView);
        tvVipStatus = view.findViewById(R.id.tvVipStatus);
        tvVipExpire = view.findViewById(R.id.tvVipExpire);
        tvStorageInfo = view.findViewById(R.id.tvStorageInfo);

        adapter = new VipAdapter(planList, plan -> showPayDialog(plan));
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        // The status fills at once from stored data, while the plans arrive asynchronously and
        // appear later.
        loadUserInfo();
        loadPlans();
        return view;
    }

    private void loadUserInfo() {
        // When no user is stored, the three text views keep whatever text the layout gave them.
        User user = PrefUtils.getUser(requireContext());
        if (user != null) {
            tvVipStatus.setText(user.isVipActive() ? user.getVipLevelText() : "普通用户");
            // Level 4 is the permanent tier and has no expiry date
            if (user.isVipActive() && user.getVipLevel() < 4) {
                tvVipExpire.setText("到期: " + FormatUtils.formatDate(user.getVipExpire()));
            } else if (user.getVipLevel() == 4) {
                tvVipExpire.setText("永久有效");
            } else {
                tvVipExpire.setText("开通VIP享受更多特权");
            }
            tvStorageInfo.setText(FormatUtils.formatFileSize(user.getUsedStorage()) + " / " + FormatUtils.formatFileSize(user.getTotalStorage()));
        }
    }

    private void loadPlans() {
        apiClient.get("vip/plans", JSONArray.class, new ApiClient.Callback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray data) {
                // The user may have left before the answer came; the fragment then has no context.
                if (getContext() == null) return;
                try {
                    // Clearing first keeps a repeated load from adding the same plans twice.
                    planList.clear();
                    for (int i = 0; i < data.length(); i++) {
                        VipPlan plan = new Gson().fromJson(data.getJSONObject(i).toString(), VipPlan.class);
                        planList.add(plan);
                    }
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

    private void showPayDialog(VipPlan plan) {
        String[] payMethods = {"支付宝", "微信支付", "QQ钱包"};
        // Indexed in step with payMethods, so the tapped row's position picks the type; tapping
        // the second row sends "wxpay".
        String[] payTypes = {"alipay", "wxpay", "qqpay"};
        new AlertDialog.Builder(requireContext())
                .setTitle("选择支付方式 - " + plan.getName())
                .setItems(payMethods, (d, which) -> createOrder(plan, payTypes[which]))
                .show();
    }

    private void createOrder(VipPlan plan, String payType) {
        Map<String, String> params = new HashMap<>();
        params.put("plan_id", String.valueOf(plan.getId()));
        params.put("pay_type", payType);

        // The server's reply must carry a pay_url string; a missing key makes getString throw, and
        // the catch shows the failure toast.
        apiClient.post("vip/buy", params, JSONObject.class, new ApiClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                if (getContext() == null) return;
                try {
                    String payUrl = data.getString("pay_url");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(payUrl));
                    // This throws when no installed app can open the URL, which the same catch
                    // handles; the success toast shows only after the activity starts.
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
