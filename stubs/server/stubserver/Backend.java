// Stand-in for the back ends behind the app's servers: every endpoint the app calls, answered from the in-memory state and the request.
package stubserver;

import com.sun.net.httpserver.Headers;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Backend {
    static final class Reply {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private static final String ISO = "yyyy-MM-dd HH:mm:ss";
    private static final Pattern RELATIVE = Pattern.compile("today([+-]\\d+)?(?: (\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?");
    private static final String[] FLAGS = {"wifi_modem", "ip_dynamic_private", "ip_dynamic_public", "free_melvilia_wifi",
            "free_melvilia_video", "total_channel"};
    private static final List<String> VISIT = Arrays.asList("Scheduled for Visit", "Go to Customer Site", "Rescheduled", "Start Installation");
    private static final Map<String, String> STEPS = new HashMap<>();
    static {
        String[] steps = {"Open", "Registrasi Berhasil", "Paid", "Pembayaran Berhasil", "Scheduled for Visit", "Jadwal Instalasi",
                "Go to Customer Site", "Instalasi Segera Dilakukan", "Rescheduled", "Perubahan Jadwal Instalasi",
                "Start Installation", "Proses Instalasi", "Closed", "Instalasi Selesai"};
        for (int i = 0; i < steps.length; i += 2) {
            STEPS.put(steps[i], steps[i + 1]);
        }
    }

    private final JSONObject db;
    private final JSONObject tariff;
    private long sequence;
    private long logEvents;
    /** mobile number -> {code, expiry millis, "sent" or "verified"} */
    private final Map<String, String[]> otps = new HashMap<>();
    /** payment reference -> amount asked */
    private final Map<String, Long> payments = new HashMap<>();

    Backend(JSONObject seed) throws JSONException {
        db = (JSONObject) resolveDates(seed);
        tariff = db.getJSONObject("tariff");
        sequence = db.getLong("sequence");
        db.put("leads", new JSONArray());
        db.put("paymentConfirmations", new JSONArray());
    }

    Reply handle(String method, String path, JSONObject q, Headers headers, String base) throws Exception {
        if (path.startsWith("loggly/") && method.equals("POST")) {
            return ok(o("response", "ok", "events", ++logEvents));
        }
        if (path.startsWith("payment/pay/") && method.equals("GET")) {
            return payPage(path.substring("payment/pay/".length()));
        }
        String route = path.startsWith("api/islrest/rest/") ? "islrest:" + path.substring(path.lastIndexOf('/') + 1) : path;
        switch (method + " " + route) {
            case "POST islrest:authenticateUser": return login(q);
            case "POST islrest:getServiceInstanceDetails": return serviceInstances(q);
            case "POST islrest:getCustomerDetailsFromCRM": return customerDetails(q);
            case "POST islrest:userNametoAccountData": return accountData(q);
            case "POST islrest:resetPasswordForCustomerAccount": return resetPassword(q);
            case "POST islrest:updateCustomer": return updateCustomer(sub(q, "CustomerAccount"));
            case "POST islrest:updateServiceAccount": return updateServiceAccount(sub(q, "ServiceAccount"));
            case "POST islrest:updateBillingAccount": return updateBillingAccount(sub(q, "BillingAccount"));
            case "POST islrest:getAddontobeSubscribed": return offerable("addons", q);
            case "POST islrest:getBasicPlan": return offerable("plans", q);
            case "POST islrest:createAddon": return createAddon(sub(q, "AddonDetails"));
            case "POST islrest:getSiPackageCost": return packageCost(sub(q, "elementDetails"));
            case "POST islrest:changeServicePlanFromcwsc": return changePlan(sub(q, "elementDetails"));
            case "POST islrest:doInquiry": return doInquiry(q);
            case "POST islrest:cancelOrder": return cancel(order(sub(q, "OrderDetails").optString("order_no")), false);
            case "POST islrest:getAccountHistory": return accountHistory(q);
            case "POST islrest:searchPaymentByBA": return ok(o("responseObject", arrOf(select("paymentHistory", "billingAccountNumber", q.optString("accountNumber")).toArray())));
            case "POST islrest:getAddonCharges": return relocationCharge(sub(q, "AddonDetails"));
            case "POST islrest:relocationOrder": return relocationOrder(sub(q, "OrderDetails"));
            case "POST islrest:getTicketHistory": return ticketHistory(sub(q, "TicketDetails"));
            case "POST islrest:createTicket": return createTicket(sub(q, "TicketDetails"));
            case "POST islrest:getSingleTicketDetail": return ticketDetail(q);
            case "GET api/coverage_area": return coverage(q);
            case "GET api/country_code": return ok(o("data", db.getJSONArray("countryCodes")));
            case "GET api/portal/home": return portal("Home", q);
            case "GET api/portal/metronet": return portal("Metronet", q);
            case "POST api/portal/createlead": return createLead(q);
            case "POST api/engineer_detail": return engineer(q);
            case "POST api/feedback/check_feedback": return checkFeedback(q);
            case "POST api/feedback/submit_feedback": return submitFeedback(q);
            case "POST api/payment/confirmation": return paymentConfirmation(q);
            case "GET packages/registration": return registrationPackages(q);
            case "POST melvilia/orderRenewal": return orderRenewal(q);
            case "POST melvilia/cancelOrderRenewal": return cancel(order(q.optString("order_id")), true);
            case "POST melvilia/v2/faq/step-1": return faq(1, q, headers);
            case "POST melvilia/v2/faq/step-2": return faq(2, q, headers);
            case "POST melvilia/v2/faq/step-3": return faq(3, q, headers);
            case "POST payment/payment-method": return paymentMethods(q);
            case "POST payment/payment-method/3rdparty": return thirdPartyPayment(q, base);
            case "POST stamps/orders/": return orders(q);
            case "POST stamps/bills/details": return billDetails(q);
            case "POST stamps/auth/validate-mobile-number": return requestOtp(q);
            case "POST stamps/auth/validate-otp": return checkOtp(q);
            case "POST stamps/auth/register-fcm-key": return registerFcmKey(q);
            case "GET stamps/banners/": return banners(q);
            case "GET crm/rewards/": return rewards(q);
            case "POST crm/redemptions/redeem-reward": return redeem(q);
            case "GET crm/memberships/details": return membership(q);
            case "POST registration/save": return register(q, headers);
            default: return fail(404, "404", "No " + method + " " + path);
        }
    }

    // ---- authentication and profile -------------------------------------------------------

    private Reply login(JSONObject q) throws Exception {
        JSONObject c = first(list("customers"), "userName", q.optString("userName"));
        String password = decrypt(q.optString("password"));
        if (c == null || password == null || !password.equals(c.optString("password", null))) {
            return loginFailure("-1003021902", "Username atau password salah", null);
        }
        if (c.optBoolean("locked")) {
            return loginFailure("-1003021905", "Akun terkunci", c.optString("lob"));
        }
        String token = UUID.randomUUID().toString();
        return ok(o("responseObject", o("accountNumber", c.getString("accountNumber"), "token", token, "responseCode", "0")));
    }

    private Reply loginFailure(String code, String message, String lob) throws JSONException {
        Reply reply = fail(200, code, message);
        ((JSONObject) reply.body).put("responseObject", o("responseCode", code, "responseMessage", message)).put("LOB", lob);
        return reply;
    }

    private Reply serviceInstances(JSONObject q) throws Exception {
        JSONObject c = first(list("customers"), "accountNumber", q.optString("accountNumber"));
        if (c == null) {
            return fail(200, "404", "Akun tidak ditemukan");
        }
        JSONArray out = new JSONArray();
        for (JSONObject si : each(arr(c, "serviceInstances"))) {
            JSONObject copy = copy(si);
            copy.remove("offers");
            out.put(copy);
        }
        return ok(o("responseObject", out));
    }

    private Reply customerDetails(JSONObject q) throws Exception {
        JSONObject c = first(list("customers"), "accountNumber", sub(q, "CustomerAccount").optString("account_no"));
        if (c == null) {
            return fail(200, "404", "Akun tidak ditemukan");
        }
        return ok(o("result", o("customerAccountDetails", c.getJSONObject("profile"),
                "billingAccountDetails", arr(c, "billingAccounts"), "serviceAccountDetails", arr(c, "serviceAccounts"))));
    }

    private Reply accountData(JSONObject q) throws Exception {
        JSONObject c = first(list("customers"), "userName", q.optString("userName"));
        Object inner = c == null ? JSONObject.NULL : o("accountData", o("accountstatusid", c.optString("status"),
                "accounttypeid", c.optString("type"), "accountnumber", c.optString("accountNumber"),
                "emailid", sub(c, "profile").optString("email")));
        return ok(o("responseObject", o("responseObject", inner)));
    }

    private Reply resetPassword(JSONObject q) throws Exception {
        JSONObject c = first(list("customers"), "accountNumber", q.optString("accountNumber"));
        if (c == null) {
            return fail(200, "404", "Akun tidak ditemukan");
        }
        if ("forgotPassword".equals(q.optString("reqType"))) {
            c.put("password", db.getString("defaultPassword"));
            return ok(o("message", "Kata sandi dikirim ke " + sub(c, "profile").optString("email")));
        }
        String user = q.optString("userName");
        if (!user.equals(c.optString("userName")) && !user.equals(c.optString("accountNumber"))) {
            return fail(200, "403", "Username tidak sesuai dengan akun");
        }
        String old = decrypt(q.optString("oldPassword"));
        String password = decrypt(q.optString("password"));
        if (password == null || password.isEmpty()) {
            return fail(400, "400", "Password baru tidak valid");
        }
        if (old == null || !old.equals(c.optString("password", null))) {
            return fail(401, "401", "Password lama salah");
        }
        c.put("password", password);
        return ok(o("message", "Password berhasil diperbarui"));
    }

    private Reply updateCustomer(JSONObject in) throws Exception {
        JSONObject c = first(list("customers"), "accountNumber", in.optString("accountNumber"));
        if (c == null || !isEmail(in.optString("customeremail1"))) {
            return fail(200, c == null ? "404" : "400", c == null ? "Akun tidak ditemukan" : "Format email tidak valid");
        }
        c.getJSONObject("profile").put("email", in.getString("customeremail1"));
        return ok(o("message", "Data pelanggan diperbarui"));
    }

    private Reply updateServiceAccount(JSONObject in) throws Exception {
        JSONObject account = first(owned("serviceAccounts"), "accountNumber", in.optString("accountNumber"));
        if (account == null || !isEmail(in.optString("service_email"))) {
            return fail(200, account == null ? "404" : "400", account == null ? "Service account tidak ditemukan" : "Format email tidak valid");
        }
        account.put("email", in.getString("service_email")).put("complex_building", in.optString("sracccomplex"));
        return ok(o("message", "Service account diperbarui"));
    }

    private Reply updateBillingAccount(JSONObject in) throws Exception {
        JSONObject account = first(owned("billingAccounts"), "accountNumber", in.optString("accountNumber"));
        if (account == null || !isEmail(in.optString("baccemail1")) || in.optString("firstname").trim().isEmpty()) {
            return fail(200, account == null ? "404" : "400", account == null ? "Billing account tidak ditemukan" : "Nama atau email tidak valid");
        }
        account.put("firstname", in.getString("firstname")).put("lastname", in.optString("bacclastname")).put("email", in.getString("baccemail1"));
        if (in.has("bill_address")) {
            account.put("bill_address", in.getString("bill_address"));
        }
        return ok(o("message", "Billing account diperbarui"));
    }

    // ---- packages, add-ons, orders ----------------------------------------------------------

    /** getAddontobeSubscribed / getBasicPlan: the offers of the instance's line of business it does not have yet. */
    private Reply offerable(String catalogue, JSONObject q) throws Exception {
        JSONObject si = serviceInstance(q.optString("serviceInstanceNumber"));
        if (si == null) {
            return fail(200, "404", "Layanan tidak ditemukan");
        }
        JSONArray out = new JSONArray();
        for (JSONObject item : list(catalogue)) {
            boolean otherLob = "Y".equals(q.optString("isLOBFilter")) && !item.optString("lob").equals(si.optString("lineOfBusiness"));
            if (!otherLob && first(each(arr(si, "offers")), "package_id", item.optString("productOfferId")) == null) {
                out.put(item);
            }
        }
        return ok(o("responseObject", out));
    }

    private Reply createAddon(JSONObject in) throws Exception {
        JSONObject si = serviceInstance(in.optString("serviceinstanceaddon"));
        JSONObject addon = first(list("addons"), "productOfferId", in.optString("productName1"));
        if (si == null || addon == null) {
            return fail(200, "404", "Layanan atau add-on tidak ditemukan");
        }
        if (first(each(arr(si, "offers")), "package_id", addon.getString("productOfferId")) != null) {
            return fail(200, "409", "Add-on sudah aktif");
        }
        JSONObject order = newOrder(si.getString("billingAccountNumber"), si, "Addon", "addon", addon, 0,
                "resource".equalsIgnoreCase(addon.optString("addonTypeValue")),
                arrOf(fee(addon.getString("productOfferId"), addon.getString("productName"), "Addon", addon.getLong("pacakgeCost"))));
        order.put("startDate", in.optString("start_date", null));
        return ok(o("result", o("order_no", order.getString("orderNumber"))));
    }

    private Reply packageCost(JSONObject in) throws Exception {
        boolean addon = "addon".equalsIgnoreCase(in.optString("type"));
        JSONObject item = first(list(addon ? "addons" : "plans"), "productOfferId", in.optString("packageid"));
        if (item == null || serviceInstance(in.optString("sianum")) == null) {
            return fail(200, "404", "Paket atau layanan tidak ditemukan");
        }
        long[] c = cost(item.getLong("pacakgeCost"));
        return ok(o("result", o("subTotalCost", c[0], "totalTaxAmount", c[1], "totalStampCost", c[2], "finalAmount", c[3],
                "currencyName", in.optString("currencyName", "IDR"))));
    }

    private Reply changePlan(JSONObject in) throws Exception {
        JSONObject si = serviceInstance(in.optString("ServiceInstanceAccountNumber"));
        JSONObject plan = first(list("plans"), "productOfferId", in.optString("package"));
        if (si == null || plan == null || !plan.optString("lob").equals(si.optString("lineOfBusiness"))) {
            return fail(200, "404", "Paket tidak tersedia untuk layanan ini");
        }
        if (plan.getString("productOfferId").equals(si.optString("productId"))) {
            return fail(200, "409", "Paket ini sudah aktif");
        }
        JSONObject order = newOrder(si.getString("billingAccountNumber"), si, "Change Plan", "Invoice", plan, 0, false,
                arrOf(fee(plan.getString("productOfferId"), plan.getString("productName"), "Rental", plan.getLong("pacakgeCost"))));
        return ok(o("result", o("order_no", order.getString("orderNumber"))));
    }

    private Reply doInquiry(JSONObject q) throws Exception {
        JSONObject si = activeInstance(q.optString("billingaccount_id"));
        int months = q.optInt("quantity");
        if (si == null || months < 1 || months > 24) {
            return fail(200, si == null ? "404" : "400", si == null ? "Akun tagihan tidak ditemukan" : "Jumlah bulan tidak valid");
        }
        long[] c = cost(basicOffer(si).getLong("package_amount") * months);
        return ok(o("transaction_details", o("quantity", months, "subtotal_amount", c[0], "actual_vat_amount", c[1], "vat_amount", c[1],
                "stamp_amount", c[2], "total_amount", c[3], "tax_group", "PPN " + tariff.optInt("vat") + "%")));
    }

    private Reply orderRenewal(JSONObject q) throws Exception {
        JSONObject si = activeInstance(q.optString("billing_account"));
        int months = q.optInt("qty");
        if (si == null || months < 1 || months > 24) {
            return fail(200, si == null ? "404" : "400", si == null ? "Akun tagihan tidak ditemukan" : "Jumlah bulan tidak valid");
        }
        long subtotal = basicOffer(si).getLong("package_amount") * months;
        if (Math.round(q.optDouble("amount_total")) != cost(subtotal)[3]) {
            return fail(200, "409", "Total tagihan sudah berubah, silakan ulangi");
        }
        JSONObject plan = o("productName", si.getString("planName"), "productOfferId", si.getString("productId"));
        JSONObject order = newOrder(si.getString("billingAccountNumber"), si, "Renewal", "Invoice", plan, months, false,
                arrOf(fee(si.getString("productId"), si.getString("planName") + " x " + months + " bulan", "Rental", subtotal)));
        return ok(o("order_id", order.getString("orderNumber"), "amount_total", order.getLong("orderTotalAmount")));
    }

    private Reply cancel(JSONObject order, boolean renewal) throws Exception {
        if (order == null) {
            return fail(200, "404", "Pesanan tidak ditemukan");
        }
        if (renewal != order.optInt("qty") > 0 || !"Open".equals(order.optString("orderStatus"))) {
            return fail(200, "409", "Pesanan ini tidak dapat dibatalkan di sini");
        }
        order.put("orderStatus", "Canceled");
        log(order, "Pembelian Paket Dibatalkan", "Pesanan dibatalkan oleh pelanggan");
        return ok(o("order_no", order.getString("orderNumber"), "orderStatus", "Canceled"));
    }

    private Reply relocationCharge(JSONObject in) throws Exception {
        JSONObject si = serviceInstance(in.optString("serviceinstnum"));
        JSONObject charge = sub(tariff, "relocation").optJSONObject(in.optString("lob_details"));
        if (si == null || charge == null || !si.optString("billingAccountNumber").equals(in.optString("billingaccount"))) {
            return fail(200, "404", "Relokasi tidak tersedia untuk layanan ini");
        }
        long[] c = cost(charge.getLong("amount"));
        return ok(o("result", o("AddonDetails", arrOf(o("productname", charge.getString("productname"),
                "productcode", charge.getString("productcode"), "Addon_total_amount", c[0], "tax", c[1], "stamp", c[2], "grand_total", c[3])))));
    }

    private Reply relocationOrder(JSONObject in) throws Exception {
        JSONObject si = serviceInstance(in.optString("service_instance_number"));
        JSONObject charge = sub(tariff, "relocation").optJSONObject(in.optString("lob_details"));
        if (si == null || charge == null || !charge.getString("productcode").equals(in.optString("addon_package"))) {
            return fail(200, "404", "Layanan atau biaya relokasi tidak sesuai");
        }
        JSONObject area = null;
        for (JSONObject candidate : list("coverageAreas")) {
            JSONObject source = candidate.getJSONObject("_source");
            if (source.optString("SUBDISTRICTZIPCODE").equals(in.optString("master_zipcode"))
                    && source.optString("STREETNAME").equals(in.optString("sraccstreet"))) {
                area = source;
            }
        }
        if (area == null || area.optString("TECHNOLOGY").isEmpty()) {
            return fail(422, "422", "Lokasi baru belum tercakup jaringan untuk paket Anda");
        }
        JSONObject product = o("productName", charge.getString("productname"), "productOfferId", charge.getString("productcode"));
        JSONObject order = newOrder(si.getString("billingAccountNumber"), si, "Relocation", "Relocation", product, 0, true,
                arrOf(fee(charge.getString("productcode"), charge.getString("productname"), "Relocation", charge.getLong("amount"))));
        order.put("relocation", o("address", in.optString("master_address"), "date", in.optString("relocation_date"),
                "technology", area.getString("TECHNOLOGY")));
        return ok(o("result", o("order_no", order.getString("orderNumber"))));
    }

    private Reply accountHistory(JSONObject q) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject entry : select("packageHistory", "serviceInstanceNumber", q.optString("serviceInstanceNumber"))) {
            JSONObject map = copy(entry.getJSONObject("realMap"));
            if (within(map.getString("Date Time"), q.optString("fromDate"), q.optString("toDate"))) {
                out.put(o("realMap", map.put("Date Time", reformat(map.getString("Date Time"), "dd/MM/yyyy HH:mm:ss"))));
            }
        }
        return ok(o("responseObject", out));
    }

    private Reply orders(JSONObject q) throws Exception {
        List<JSONObject> found = select("orders", "billingAccountNumber", q.optString("billing_account_number"));
        found.sort((a, b) -> b.optString("orderDate").compareTo(a.optString("orderDate")));
        JSONArray out = new JSONArray();
        for (JSONObject order : found) {
            out.put(withLogs(order, order.getString("orderNumber")));
        }
        return new Reply(200, out);
    }

    private Reply billDetails(JSONObject q) throws Exception {
        JSONObject si = serviceInstance(q.optString("service_instance_number"));
        if (si == null) {
            return fail(404, "404", "Layanan tidak ditemukan");
        }
        long[] c = cost(monthly(si));
        return ok(o("do_inquiry", o("billing_account_id", si.getString("billingAccountNumber"), "subtotal_amount", c[0],
                "vat_amount", c[1], "stamp_amount", c[2], "total_amount", c[3], "due_date", si.optString("planExpiryDate")),
                "service_instance", arrOf(o("service_instance_number", si.getString("serviceInstanceNumber"),
                        "offerwise_details", arr(si, "offers")))));
    }

    private Reply engineer(JSONObject q) throws Exception {
        JSONObject order = order(q.optString("order_id"));
        JSONObject engineer = order == null ? null : order.optJSONObject("engineer");
        if (engineer == null || !VISIT.contains(order.optString("orderStatus"))) {
            return fail(200, "404", "Teknisi belum ditugaskan");
        }
        JSONObject data = copy(engineer).put("order_id", order.getString("orderNumber"));
        for (String key : new String[]{"wo_start_time", "wo_end_time"}) {
            data.put(key, reformat(engineer.getString(key), "dd-MMM-yyyy HH:mm:ss"));
        }
        return ok(o("data", data));
    }

    // ---- payments ---------------------------------------------------------------------------

    private Reply paymentMethods(JSONObject q) throws Exception {
        boolean directDebitOnly = "Y".equals(q.optString("direct_debit_only"));
        double amount = q.optDouble("amount", 0);
        JSONArray out = new JSONArray();
        for (JSONObject type : list("paymentMethods")) {
            JSONArray channels = new JSONArray();
            for (JSONObject channel : each(arr(type, "channel"))) {
                JSONArray services = channel.optJSONArray("services");
                boolean serves = services == null || services.toString().contains("\"" + q.optString("service_type") + "\"");
                if (serves && (!directDebitOnly || channel.optBoolean("direct_debit")) && !(amount > 0 && amount < channel.optDouble("min_amount", 0))) {
                    channels.put(channel);
                }
            }
            if (channels.length() > 0) {
                out.put(o("payment_type", type.getString("payment_type"), "channel", channels));
            }
        }
        return ok(o("data", out));
    }

    private Reply thirdPartyPayment(JSONObject q, String base) throws Exception {
        String method = q.optString("payment_method");
        String kind = q.optString("order_type_request");
        String account = q.optString("billing_account");
        String id = q.optString("order_id");
        JSONObject channel = null;
        for (JSONObject type : list("paymentMethods")) {
            if (channel == null) {
                channel = first(each(arr(type, "channel")), "payment_method", method);
            }
        }
        if (channel == null) {
            return fail(200, "-6001", "Metode pembayaran " + method + " belum didukung");
        }
        long amount;
        if (kind.equals("monthly")) {
            JSONObject si = activeInstance(account);
            if (si == null || !(id.isEmpty() || id.equals(account))) {
                return fail(200, "400", "Tagihan tidak ditemukan");
            }
            amount = cost(monthly(si))[3];
        } else if (kind.equals("order") || kind.equals("multiple")) {
            JSONObject order = order(id);
            if (order == null || !account.equals(order.optString("billingAccountNumber")) || kind.equals("multiple") != order.optInt("qty") > 0) {
                return fail(200, "400", "Pesanan tidak ditemukan untuk akun ini");
            }
            if (!"Open".equals(order.optString("orderStatus"))) {
                return fail(200, "404", "Tidak ada tagihan terbuka untuk pesanan ini");
            }
            amount = order.getLong("orderTotalAmount");
        } else {
            return fail(200, "400", "order_type_request tidak dikenal");
        }
        String reference = "PAY" + next();
        payments.put(reference, amount);
        JSONObject reply = o("payment_id", reference, "amount", amount);
        return ok("GOPAY".equals(method) ? reply.put("token", reference) : reply.put("redirect_url", base + "payment/pay/" + reference));
    }

    /** A manual transfer's receipt, attached to the account's open order of that total, else to its monthly bill of that total. */
    private Reply paymentConfirmation(JSONObject q) throws Exception {
        String account = q.optString("billing_account");
        long amount = Math.round(q.optDouble("amount", 0));
        byte[] receipt;
        try {
            receipt = Base64.getDecoder().decode(q.optString("receipt_image"));
        } catch (IllegalArgumentException e) {
            receipt = new byte[0];
        }
        if (q.optString("bank_from").isEmpty() || q.optString("bank_to").isEmpty() || receipt.length == 0) {
            return fail(400, "400", "Bank pengirim, bank tujuan dan bukti transfer wajib diisi");
        }
        String target = null;
        for (JSONObject order : select("orders", "billingAccountNumber", account)) {
            if (target == null && "Open".equals(order.optString("orderStatus")) && order.optLong("orderTotalAmount") == amount) {
                target = order.getString("orderNumber");
            }
        }
        JSONObject si = activeInstance(account);
        if (target == null && (si == null || cost(monthly(si))[3] != amount)) {
            return fail(404, "404", "Tidak ada tagihan terbuka sebesar Rp " + amount + " untuk akun ini");
        }
        String reference = "PC" + next();
        db.getJSONArray("paymentConfirmations").put(o("reference", reference, "billing_account", account,
                "order_no", target == null ? JSONObject.NULL : target, "amount", amount, "bank_from", q.getString("bank_from"),
                "bank_to", q.getString("bank_to"), "receipt_bytes", receipt.length,
                "status", "Menunggu Verifikasi", "created", now()));
        return ok(o("data", o("reference", reference, "order_no", target == null ? JSONObject.NULL : target, "status", "Menunggu Verifikasi")));
    }

    /** The redirect address (and the GoPay token's page). The payment service is outside this project: its page takes no payment and changes nothing. */
    private Reply payPage(String reference) {
        Long amount = payments.get(reference);
        if (amount == null) {
            return page(404, "Pembayaran tidak ditemukan");
        }
        return page(200, "Pembayaran Rp " + amount + " belum dilakukan");
    }

    // ---- tickets, FAQ, feedback -------------------------------------------------------------

    private Reply ticketHistory(JSONObject in) throws Exception {
        List<JSONObject> found = select("tickets", "service_instance_acc", in.optString("service_instance_acc"));
        found.sort((a, b) -> b.optString("created_time").compareTo(a.optString("created_time")));
        JSONArray out = new JSONArray();
        for (JSONObject ticket : found) {
            if (out.length() < in.optInt("max_count", 20) && within(ticket.getString("created_time"), in.optString("from_date"), in.optString("to_date"))) {
                out.put(withLogs(ticket, ticket.getString("ticket_no")));
            }
        }
        return ok(o("result", o("ticket_list", out)));
    }

    private Reply createTicket(JSONObject in) throws Exception {
        if (serviceInstance(in.optString("service_instance_acc")) == null || in.optString("description").trim().isEmpty()) {
            return fail(200, "400", "Layanan tidak ditemukan atau keluhan kosong");
        }
        String number = "INC" + next();
        JSONObject ticket = o("ticket_no", number, "service_instance_acc", in.getString("service_instance_acc"),
                "title", in.optString("ticket_title"), "description", in.getString("description"),
                "ticket_trendcall", in.optString("ticket_trendcall"), "solution", "", "status", in.optString("ticketstatus", "Open"),
                "priority", in.optString("ticketpriorities"), "category", in.optString("ticketcategories"),
                "sub_category", in.optString("sub_category"), "ticket_problem_description", in.optString("ticket_problem_description"),
                "parent_ticket_no", "", "severity", in.optString("ticketseverities"), "group_issue", in.optString("group_issue"),
                "issue", in.optString("issue"), "created_time", now(), "logs", new JSONArray());
        log(ticket, "Open", "Tiket dibuat");
        db.getJSONArray("tickets").put(ticket);
        return ok(o("result", o("ticket_no", number)));
    }

    private Reply ticketDetail(JSONObject q) throws Exception {
        JSONObject ticket = first(list("tickets"), "ticket_no", q.optString("ticket_no"));
        if (ticket == null) {
            return fail(200, "404", "Tiket tidak ditemukan");
        }
        return ok(o("result", o("ticket_list", arrOf(withLogs(ticket, ticket.getString("ticket_no"))))));
    }

    private Reply faq(int step, JSONObject q, Headers headers) throws Exception {
        String authorization = headers.getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return fail(401, "401", "Basic authentication required");
        }
        int product = q.optInt("product_id");
        JSONArray out = new JSONArray();
        JSONObject problem = null;
        for (JSONObject entry : list("faq")) {
            if (entry.optInt("product_id") == product && step == 1) {
                out.put(o("title", entry.getString("title"), "product_id", product, "problem_id", entry.getInt("problem_id")));
            } else if (entry.optInt("product_id") == product && entry.optInt("problem_id") == q.optInt("problem_id")) {
                problem = entry;
            }
        }
        if (step == 1) {
            return ok(o("data", out));
        }
        if (problem == null) {
            return fail(200, "404", "Masalah tidak ditemukan");
        }
        for (JSONObject choice : each(arr(problem, "choices"))) {
            if (step == 2) {
                out.put(o("title", choice.getString("title"), "product_id", product, "problem_id", problem.getInt("problem_id"),
                        "problem_choose_id", choice.getInt("problem_choose_id"), "problem_text_id", choice.getInt("problem_text_id")));
            } else if (choice.optInt("problem_choose_id") == q.optInt("problem_choose_id") && choice.optInt("problem_text_id") == q.optInt("problem_text_id")) {
                out.put(o("ticket_description", choice.getString("ticket_description"), "show_step_text", choice.getString("show_step_text")));
            }
        }
        return ok(step == 2 ? o("problem_text_title", problem.getString("problem_text_title"), "data", out) : o("data", out));
    }

    private Reply checkFeedback(JSONObject q) throws Exception {
        String since = shift(now(), Calendar.DATE, -q.optInt("age_order", 30));
        JSONArray out = new JSONArray();
        for (JSONObject feedback : select("feedback", "customer_number", q.optString("customer_number"))) {
            if (feedback.getString("CreateDate").compareTo(since) >= 0) {
                out.put(feedback);
            }
        }
        return out.length() == 0 ? fail(200, "404", "empty") : ok(o("data", out));
    }

    private Reply submitFeedback(JSONObject q) throws Exception {
        JSONArray pending = db.getJSONArray("feedback");
        for (int i = 0; i < pending.length(); i++) {
            JSONObject feedback = pending.getJSONObject(i);
            if (!feedback.getString("ExternalRereferenceID").equals(q.optString("ticket_no"))
                    || !feedback.getString("customer_number").equals(q.optString("customer_number"))) {
                continue;
            }
            boolean ceMissing = feedback.optInt("Ce_id") != 0 && !isRating(q.optInt("ce_rating"));
            if (ceMissing || "Y".equals(feedback.optString("EngineerVisit")) && !isRating(q.optInt("engineer_rating"))) {
                return fail(200, "400", "Rating harus antara 1 dan 5");
            }
            pending.remove(i);
            JSONObject ticket = first(list("tickets"), "ticket_no", q.optString("ticket_no"));
            if (ticket != null) {
                ticket.put("rating_status", "Rated").put("CE_rating", q.opt("ce_rating")).put("CE_comment", q.opt("ce_comment"))
                        .put("engineer_rating", q.opt("engineer_rating")).put("engineer_comment", q.opt("engineer_comment"));
            }
            return ok(o("message", "Terima kasih atas penilaian Anda"));
        }
        return fail(200, "404", "Tidak ada feedback tertunda untuk tiket ini");
    }

    // ---- registration, coverage, catalogue, leads -------------------------------------------

    private Reply coverage(JSONObject q) throws Exception {
        String[] words = q.optString("query_address").toLowerCase(Locale.US).trim().split("[\\s,]+");
        JSONArray out = new JSONArray();
        for (JSONObject area : list("coverageAreas")) {
            String text = area.getJSONObject("_source").getString("SEARCHABLE").toLowerCase(Locale.US);
            boolean all = !words[0].isEmpty();
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                out.put(area);
            }
        }
        return ok(o("data", out, "total", out.length()));
    }

    private Reply registrationPackages(JSONObject q) throws Exception {
        double lat = q.optDouble("lat");
        double lon = q.optDouble("lon");
        JSONObject area = null;
        double nearest = 0.01 * 0.01;
        for (JSONObject candidate : list("coverageAreas")) {
            JSONObject point = candidate.getJSONObject("_source").getJSONObject("GEOLOCATION");
            double distance = Math.pow(lat - point.getDouble("LAT"), 2) + Math.pow(lon - point.getDouble("LON"), 2);
            if (distance <= nearest) {
                nearest = distance;
                area = candidate.getJSONObject("_source");
            }
        }
        if (area == null || area.optString("TECHNOLOGY").isEmpty()) {
            return fail(404, "404001", "Lokasi Anda belum tercakup jaringan kami");
        }
        String technology = area.getString("TECHNOLOGY");
        JSONArray packages = new JSONArray();
        for (JSONObject plan : select("plans", "lob", "Home")) {
            if (plan.getJSONArray("technology").toString().contains("\"" + technology + "\"")) {
                packages.put(registrationPackage(plan));
            }
        }
        JSONObject address = o("province", area.getString("STATENAME"), "city", area.getString("CITYNAME"),
                "district", area.getString("DISTRICTNAME"), "subdistrict", area.getString("SUBDISTRICTNAME"),
                "zipcode", area.getString("SUBDISTRICTZIPCODE"), "property_type", area.getString("PROPERTYTYPE_NAME"),
                "property_type_id", area.getString("PROPERTYTYPE_ID"), "street", area.getString("STREETNAME"),
                "property", area.getString("PROPERTYNAME"), "district_id", area.getInt("DISTRICT_ID"), "street_id", area.getInt("STREET_ID"),
                "full_address", area.getString("SEARCHABLE"), "mdu_id", area.getString("MDU_ID"),
                "profit_center", area.getString("PROFIT_CENTER"), "technology", technology);
        return ok(o("lang", q.optString("lang", "id"), "data", o("packages", packages, "installation_address", address)));
    }

    private JSONObject registrationPackage(JSONObject plan) throws Exception {
        String name = plan.getString("productName");
        long price = plan.getLong("pacakgeCost");
        long rent = tariff.getLong("modemRent");
        long[] c = cost(price + tariff.getLong("installation") + rent);
        JSONObject p = o("reference_melvilia_id_rent", plan.getString("productOfferId"), "name_rent", name, "speed", plan.getInt("bandwith"),
                "price", price, "best_use_for", plan.getString("best_use_for"), "month_qty", 1, "month_qty_free", 0, "total_month_qty", 1,
                "setup_charge_name_rent", "Biaya Instalasi", "setup_charge_name_buy", "Biaya Instalasi",
                "hardware_charge_name_rent", "Sewa Modem WiFi", "hardware_charge_name_buy", "Modem WiFi", "hardware_fee", rent,
                "hardware_fee_rent", rent, "hardware_fee_buy", tariff.getLong("modemBuy"), "monthly_charge_name_rent", name + " - Bulanan",
                "installation_cost", tariff.getLong("installation"), "package_category_id", name.toLowerCase(Locale.US).contains("combo") ? 2 : 1,
                "tax_total_rent", c[1], "stamp_duty_rent", c[2], "package_promotions", arr(plan, "promotions"));
        for (String flag : FLAGS) {
            p.put(flag, plan.optInt(flag));
        }
        return p;
    }

    private Reply register(JSONObject q, Headers headers) throws Exception {
        if (!"application/vnd.biz.v1+json".equals(headers.getFirst("Accept"))) {
            return fail(406, "406", "Versi API tidak didukung");
        }
        String mobile = q.optString("mobile_number");
        String[] otp = otps.get(mobile);
        JSONObject selection = sub(q, "package_selection");
        JSONObject plan = first(select("plans", "lob", "Home"), "productOfferId", selection.optString("product_id"));
        for (JSONObject candidate : select("plans", "lob", "Home")) {
            // a promoted package is sent with the promotion's reference, which belongs to one plan
            if (plan == null && selection.optInt("is_promotion") == 1
                    && first(each(arr(candidate, "promotions")), "reference_melvilia_id_rent", selection.optString("product_id")) != null) {
                plan = candidate;
            }
        }
        long hardware = selection.optLong("hardware_fee", -1);
        if (otp == null || !"verified".equals(otp[2]) || registered(mobile)) {
            return fail(200, "403", "Nomor handphone belum diverifikasi atau sudah terdaftar");
        }
        if (plan == null || hardware != tariff.getLong("modemRent") && hardware != tariff.getLong("modemBuy")) {
            return fail(200, "400", "Paket atau biaya perangkat tidak sesuai");
        }
        for (String key : new String[]{"firstname", "email", "state_name", "city_name", "zip_code"}) {
            if (q.optString(key).trim().isEmpty()) {
                return fail(200, "400", key + " wajib diisi");
            }
        }
        JSONObject payment = sub(q, "payment_information");
        String number = next();
        JSONObject profile = o("firstname", q.getString("firstname"), "lastname", q.optString("lastname"),
                "accountname", (q.getString("firstname") + " " + q.optString("lastname")).trim(), "email", q.getString("email"),
                "mobile", mobile, "mobile_country_code", "62", "customerhomephome", "", "customerSegment", "Retail",
                "customergender", "Mr".equals(q.optString("title")) ? "Male" : "Female", "customerid_type", payment.optString("identity_type"),
                "customeridentityno", payment.optString("id_number"), "DOB", birthDate(payment.optString("birth_date")), "fax", "",
                "customercompnyregnum", "", "address1", q.optString("address_detail"), "complex_building", q.optString("property_name"),
                "street", q.optString("street_name"), "subdistrict", q.optString("sub_district_name"), "district", q.optString("district_name"),
                "city", q.getString("city_name"), "state", q.getString("state_name"), "country", "Indonesia", "zipcode", q.getString("zip_code"));
        JSONObject billing = copy(profile).put("accountStatus", "Pending").put("accountNumber", "2000" + number).put("bill_address", q.optString("address_detail"));
        JSONObject service = copy(profile).put("accountStatus", "Pending").put("accountNumber", "3000" + number);
        db.getJSONArray("customers").put(o("userName", mobile, "accountNumber", "1000" + number, "lob", "Home", "status", "ACS01",
                "type", "ACT09", "profile", profile, "billingAccounts", arrOf(billing), "serviceAccounts", arrOf(service),
                "serviceInstances", new JSONArray()));
        String id = plan.getString("productOfferId");
        JSONObject order = newOrder("2000" + number, null, "Registration", "Invoice", plan, 0, true, arrOf(
                fee(id, plan.getString("productName") + " - Bulanan", "Rental", plan.getLong("pacakgeCost")),
                fee("INSTALL", "Biaya Instalasi", "Installation", tariff.getLong("installation")),
                fee("MODEM", hardware == tariff.getLong("modemRent") ? "Sewa Modem WiFi" : "Modem WiFi", "Device", hardware)));
        order.put("installationDate", payment.optString("installation_date")).put("paymentMethod", payment.optString("payment_method"));
        otps.remove(mobile);
        return ok(o("message", "Registrasi berhasil", "data", o("order_id", order.getString("orderNumber"), "account_number", "1000" + number)));
    }

    private Reply portal(String lob, JSONObject q) throws Exception {
        List<JSONObject> plans = select("plans", "lob", lob);
        int from = Math.max(0, q.optInt("From", 0));
        JSONArray out = new JSONArray();
        for (int i = from; i < Math.min(plans.size(), from + q.optInt("Size", 10)); i++) {
            JSONObject plan = plans.get(i);
            String id = plan.getString("productOfferId");
            long monthly = plan.getLong("pacakgeCost");
            JSONObject group = o("group_name", plan.getString("productName"), "best_use_for", plan.getString("best_use_for"),
                    "bandwith", plan.getInt("bandwith") + " Mbps");
            for (String flag : FLAGS) {
                group.put(flag, plan.optInt(flag));
            }
            JSONObject product = o("productid", id, "productname", plan.getString("productName"), "charge", arrOf(
                    charge(id, "Biaya Bulanan", monthly, "Rental"), charge(id, "Biaya Instalasi", tariff.getLong("installation"), "Installation"),
                    charge(id, "Modem WiFi", tariff.getLong("modemBuy"), "Device")));
            JSONObject rent = !"rent".equals(plan.optString("status_buy")) ? new JSONObject() : o("productid", id + "-R",
                    "productname", plan.getString("productName") + " (Sewa Modem)", "charge", arrOf(
                            charge(id + "-R", "Biaya Bulanan", monthly, "Rental"), charge(id + "-R", "Sewa Modem WiFi", tariff.getLong("modemRent"), "Rental"),
                            charge(id + "-R", "Biaya Instalasi", tariff.getLong("installation"), "Installation")));
            out.put(group.put("detail", o("product", product, "product_rent", rent)));
        }
        return ok(o("data", out, "total", plans.size()));
    }

    private Reply createLead(JSONObject q) throws Exception {
        JSONObject plan = first(list("plans"), "productOfferId", q.optString("service_interest").replaceFirst("-R$", ""));
        for (String key : new String[]{"firstname", "email", "phone", "address"}) {
            if (q.optString(key).trim().isEmpty()) {
                return fail(400, "400", key + " wajib diisi");
            }
        }
        if (plan == null) {
            return fail(400, "400", "Layanan yang diminati tidak dikenal");
        }
        String id = "LD" + next();
        db.getJSONArray("leads").put(copy(q).put("lead_id", id).put("created", now()));
        return ok(o("data", o("lead_id", id, "service", plan.getString("productName"))));
    }

    private Reply requestOtp(JSONObject q) throws Exception {
        String mobile = q.optString("mobile_number");
        if (!mobile.matches("8\\d{8,12}")) {
            return fail(400, "400", "Nomor handphone tidak valid");
        }
        if (registered(mobile)) {
            return fail(409, "409", "Nomor handphone sudah terdaftar");
        }
        String code = new StringBuilder(mobile.substring(mobile.length() - 4)).reverse().toString();
        otps.put(mobile, new String[]{code, String.valueOf(System.currentTimeMillis() + 300_000), "sent"});
        return ok(o("message", "Kode OTP dikirim ke +62" + mobile, "expires_in", 300));
    }

    private Reply checkOtp(JSONObject q) throws Exception {
        String[] otp = otps.get(q.optString("mobile_number"));
        if (otp == null || Long.parseLong(otp[1]) < System.currentTimeMillis() || !otp[0].equals(q.optString("otp"))) {
            return fail(400, "400", "Kode OTP salah atau kedaluwarsa");
        }
        otp[2] = "verified";
        return ok(o("message", "Nomor handphone terverifikasi"));
    }

    private Reply registerFcmKey(JSONObject q) throws Exception {
        JSONObject c = first(list("customers"), "accountNumber", q.optString("account_number"));
        if (c == null) {
            return fail(404, "404", "Akun tidak ditemukan");
        }
        c.put("fcmToken", q.optString("fcm_token"));
        return ok(o("message", q.optString("fcm_token").isEmpty() ? "FCM key dihapus" : "FCM key disimpan"));
    }

    // ---- banners, rewards -------------------------------------------------------------------

    private Reply banners(JSONObject q) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject banner : list("banners")) {
            if (banner.getJSONArray("lob").toString().matches(".*\\b" + q.optInt("lob") + "\\b.*") && onOffer(banner)) {
                out.put(banner);
            }
        }
        return new Reply(200, out);
    }

    /** active=true (CRMAPI's rewards list) keeps only the rewards on offer today. */
    private Reply rewards(JSONObject q) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject reward : select("rewards", "merchant", q.optString("merchant"))) {
            if (!"true".equals(q.optString("active")) || onOffer(reward)) {
                out.put(reward);
            }
        }
        return ok(o("rewards", out));
    }

    private Reply redeem(JSONObject q) throws Exception {
        JSONObject member = first(list("memberships"), "user", q.optString("user"));
        JSONObject reward = first(select("rewards", "merchant", q.optString("merchant")), "id", q.optString("reward"));
        if (member == null || reward == null) {
            return fail(404, "404", "Member atau reward tidak ditemukan");
        }
        int stamps = reward.getInt("stamps_to_redeem");
        if (!onOffer(reward) || member.getInt("stamps") < stamps) {
            return fail(422, "422", onOffer(reward) ? "Stamp tidak mencukupi" : "Reward sedang tidak berlaku");
        }
        member.put("stamps", member.getInt("stamps") - stamps);
        return ok(o("membership", member, "redemption", o("id", "RD" + next(), "reward", reward.getInt("id"),
                "store", q.optString("store"), "stamps_used", stamps)));
    }

    private Reply membership(JSONObject q) throws Exception {
        JSONObject member = first(list("memberships"), "user", q.optString("user"));
        return member == null ? fail(404, "404", "Member tidak ditemukan") : ok(o("membership", member));
    }

    // ---- state helpers ----------------------------------------------------------------------

    private String next() {
        return String.valueOf(++sequence);
    }

    private List<JSONObject> list(String name) {
        return each(arr(db, name));
    }

    private List<JSONObject> select(String name, String key, String value) {
        return where(list(name), key, value);
    }

    /** The accounts or service instances of every customer. */
    private List<JSONObject> owned(String name) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject customer : list("customers")) {
            found.addAll(each(arr(customer, name)));
        }
        return found;
    }

    private JSONObject serviceInstance(String number) {
        return first(owned("serviceInstances"), "serviceInstanceNumber", number);
    }

    private JSONObject activeInstance(String billingAccount) {
        return first(where(owned("serviceInstances"), "serviceStatus", "Active"), "billingAccountNumber", billingAccount);
    }

    private JSONObject order(String number) {
        return first(list("orders"), "orderNumber", number);
    }

    private boolean registered(String mobile) {
        for (JSONObject customer : list("customers")) {
            if (mobile.equals(customer.optString("userName")) || mobile.equals(sub(customer, "profile").optString("mobile"))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject basicOffer(JSONObject si) {
        return first(each(arr(si, "offers")), "package_type", "BASIC");
    }

    /** Monthly charge of a service instance: its plan and active add-ons. */
    private static long monthly(JSONObject si) {
        long total = 0;
        for (JSONObject offer : each(arr(si, "offers"))) {
            total += offer.optLong("package_amount");
        }
        return total;
    }

    /** {subtotal, VAT, stamp duty, total} computed with the seed's tariff. */
    private long[] cost(long subtotal) {
        long tax = Math.round(subtotal * tariff.optDouble("vat") / 100);
        long stamp = subtotal + tax >= tariff.optLong("stampFrom") ? tariff.optLong("stamp") : 0;
        return new long[]{subtotal, tax, stamp, subtotal + tax + stamp};
    }

    private JSONObject newOrder(String billingAccount, JSONObject si, String type, String detailType, JSONObject product,
                                int qty, boolean visit, JSONArray fees) throws Exception {
        String number = next();
        long subtotal = 0;
        for (int i = 0; i < fees.length(); i++) {
            JSONObject fee = fees.getJSONObject(i).put("invoice_no", "INV" + number).put("charge_plm_id", String.valueOf(i + 1));
            subtotal += fee.getLong("charge_amount");
        }
        long[] c = cost(subtotal);
        JSONObject order = o("orderNumber", number, "billingAccountNumber", billingAccount,
                "serviceInstanceNumber", si == null ? null : si.getString("serviceInstanceNumber"), "qty", qty,
                "resourceSpec", visit ? "yes" : "no", "orderType", type, "orderStatus", "Open", "orderDetailType", detailType,
                "orderReferenceType", "Invoice", "orderAmount", c[0], "orderTax", c[1], "orderStampDuty", c[2], "orderTotalAmount", c[3],
                "serviceName", product.getString("productName"), "serviceId", product.getString("productOfferId"),
                "orderDate", now(), "orderExpired", shift(now(), Calendar.DATE, 3), "logs", new JSONArray(), "feedetail", fees);
        log(order, "Open", "Pesanan diterima");
        db.getJSONArray("orders").put(order);
        return order;
    }

    private static JSONObject fee(String code, String name, String category, long amount) {
        return o("productcode", code, "charge_name", name, "charge_category", category, "charge_amount", amount);
    }

    private static JSONObject charge(String productId, String name, long price, String category) {
        return o("productid", productId, "chargename", name, "price", price, "chargecategory", category);
    }

    private static void log(JSONObject item, String status, String description) throws JSONException {
        item.getJSONArray("logs").put(o("status", status, "description", description, "at", now()));
    }

    /** An order or ticket as the app reads it: its logs as "logdetail" (date dd-MMM-yy, time HH:mm:ss), an order's step titled as its customer reads it. */
    private static JSONObject withLogs(JSONObject item, String reference) throws JSONException {
        JSONObject out = copy(item);
        JSONArray logs = new JSONArray();
        for (JSONObject log : each(arr(item, "logs"))) {
            String at = log.getString("at");
            String status = log.getString("status");
            logs.put(o("externalreferenceid", reference, "log_status", status, "status_display", item.has("orderNumber") ? STEPS.getOrDefault(status, status) : status,
                    "log_description", log.getString("description"), "date", reformat(at, "dd-MMM-yy"), "time", reformat(at, "HH:mm:ss")));
        }
        out.remove("logs");
        return out.put("logdetail", logs);
    }

    // ---- JSON, dates, crypto ----------------------------------------------------------------

    static Reply ok(JSONObject body) throws JSONException {
        return new Reply(200, body.put("success", true));
    }

    static Reply fail(int status, String code, String message) {
        return new Reply(status, o("success", false, "code", code, "status_code", code, "message", message));
    }

    private static Reply page(int status, String message) {
        return new Reply(status, "<html><body><h1>" + message + "</h1></body></html>");
    }

    static JSONObject o(Object... keysAndValues) {
        JSONObject out = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                out.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return out;
    }

    private static JSONArray arrOf(Object... items) {
        JSONArray out = new JSONArray();
        for (Object item : items) {
            out.put(item);
        }
        return out;
    }

    private static JSONArray arr(JSONObject item, String key) {
        JSONArray found = item == null ? null : item.optJSONArray(key);
        return found == null ? new JSONArray() : found;
    }

    private static JSONObject sub(JSONObject item, String key) {
        JSONObject found = item.optJSONObject(key);
        return found == null ? new JSONObject() : found;
    }

    private static List<JSONObject> each(JSONArray items) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            if (items.optJSONObject(i) != null) {
                out.add(items.optJSONObject(i));
            }
        }
        return out;
    }

    private static List<JSONObject> where(List<JSONObject> items, String key, String value) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : items) {
            if (item.optString(key).equals(value)) {
                found.add(item);
            }
        }
        return found;
    }

    private static JSONObject first(List<JSONObject> items, String key, String value) {
        List<JSONObject> found = where(items, key, value);
        return value == null || found.isEmpty() ? null : found.get(0);
    }

    private static JSONObject copy(JSONObject item) throws JSONException {
        return new JSONObject(item.toString());
    }

    private static boolean isEmail(String text) {
        return text.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** Started (start_date null or passed) and not ended (end_date null or today or later). */
    private static boolean onOffer(JSONObject item) throws JSONException {
        String now = now();
        return (item.isNull("start_date") || item.getString("start_date").compareTo(now) <= 0)
                && (item.isNull("end_date") || item.getString("end_date").compareTo(now.substring(0, 10)) >= 0);
    }

    private static boolean isRating(int value) {
        return value >= 1 && value <= 5;
    }

    /** Whether a yyyy-MM-dd HH:mm:ss time falls on the days fromDay..toDay (yyyy-MM-dd; empty = open). */
    private static boolean within(String time, String fromDay, String toDay) {
        String day = time.substring(0, 10);
        return (fromDay.isEmpty() || day.compareTo(fromDay) >= 0) && (toDay.isEmpty() || day.compareTo(toDay) <= 0);
    }

    private static String now() {
        return new SimpleDateFormat(ISO, Locale.US).format(new Date());
    }

    private static String shift(String time, int field, int amount) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new SimpleDateFormat(ISO, Locale.US).parse(time));
        calendar.add(field, amount);
        return new SimpleDateFormat(ISO, Locale.US).format(calendar.getTime());
    }

    /** Month names are written in English (Locale.US). */
    private static String reformat(String time, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).format(new SimpleDateFormat(ISO, Locale.US).parse(time));
        } catch (ParseException e) {
            return time;
        }
    }

    /** The app sends dd-MMMM-yyyy (Indonesian or English month names); the profile keeps yyyy-MM-dd. */
    private static String birthDate(String text) {
        for (Locale locale : new Locale[]{new Locale("in", "ID"), Locale.US}) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new SimpleDateFormat("dd-MMMM-yyyy", locale).parse(text));
            } catch (ParseException e) {
                // try the next locale
            }
        }
        return "";
    }

    /** AES/CBC/PKCS5Padding, key = UTF-8 bytes of melvilia.aes.key, IV = its first 16 bytes; null when the text does not decrypt. */
    private static String decrypt(String base64) {
        try {
            byte[] key = System.getProperty("melvilia.aes.key", "MelviliaAESKey16").getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(key, 16)));
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Turns the seed's "today[+-N][ HH:mm[:ss]]" strings into yyyy-MM-dd HH:mm:ss. */
    private static Object resolveDates(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject item = (JSONObject) value;
            JSONArray names = item.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                item.put(names.getString(i), resolveDates(item.get(names.getString(i))));
            }
        } else if (value instanceof JSONArray) {
            JSONArray items = (JSONArray) value;
            for (int i = 0; i < items.length(); i++) {
                items.put(i, resolveDates(items.get(i)));
            }
        } else if (value instanceof String) {
            Matcher m = RELATIVE.matcher((String) value);
            if (m.matches()) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, m.group(1) == null ? 0 : Integer.parseInt(m.group(1).replace("+", "")));
                calendar.set(Calendar.HOUR_OF_DAY, m.group(2) == null ? 0 : Integer.parseInt(m.group(2)));
                calendar.set(Calendar.MINUTE, m.group(3) == null ? 0 : Integer.parseInt(m.group(3)));
                calendar.set(Calendar.SECOND, m.group(4) == null ? 0 : Integer.parseInt(m.group(4)));
                return new SimpleDateFormat(ISO, Locale.US).format(calendar.getTime());
            }
        }
        return value;
    }
}
