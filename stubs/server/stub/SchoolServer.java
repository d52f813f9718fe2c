/*
 * Stand-in for the school's server (its *.php services) and for the outside education-loan service,
 * which can't be had here. A small HTTP server on 127.0.0.1 that answers the app's JSON POSTs from a
 * data file (system property school.data, default stubs/school-data.json) and keeps what is posted in
 * memory: pending transactions, lowered balances, new collections, loan customers and applications.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchoolServer {
    /** "path body" of each request, in order. */
    public final List<String> requests = new ArrayList<>();
    public final List<JSONObject> loanApplications = new ArrayList<>();
    private final JSONObject schools;
    private final Map<String, JSONObject> pendingTransactions = new HashMap<>();
    private final Map<String, Integer> loanCustomers = new HashMap<>();
    private final HttpServer server;
    private int nextId = 1000;

    public SchoolServer() throws Exception {
        String file = System.getProperty("school.data", "stubs/school-data.json");
        schools = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getJSONObject("schools");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject answer;
        String path = exchange.getRequestURI().getPath().substring(1);
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                requests.add(path + " " + body);
                if (path.startsWith("v1/")) {
                    String key = exchange.getRequestHeaders().getFirst("GQ-API-Key");
                    String auth = exchange.getRequestHeaders().getFirst("Authorization");
                    answer = key == null || key.isEmpty() || auth == null || !auth.startsWith("Basic ")
                            || !new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).contains(":")
                            ? null : loan(path, new JSONObject(body));
                    if (answer == null) {
                        code = 401;
                        answer = new JSONObject().put("success", false).put("message", "Request refused");
                    }
                } else {
                    answer = school(path, new JSONObject(body));
                }
            }
        } catch (Exception e) {
            code = 400;
            answer = new JSONObject();
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject school(String path, JSONObject in) throws Exception {
        JSONObject school = schools.optJSONObject(in.optString("school_id"));
        if (school == null) {
            return new JSONObject().put("status", "School not found");
        }
        JSONObject student = school.getJSONObject("students").optJSONObject(in.optString("student_id"));
        JSONObject answer = new JSONObject().put("status", "success");
        switch (path) {
            case "get-academic-years.php":
                return answer.put("academicYears", school.getJSONArray("academicYears"));
            case "get-fee-details.php":
                JSONArray rows = new JSONArray();
                for (int i = 0; student != null && i < student.getJSONArray("fees").length(); i++) {
                    JSONObject fee = student.getJSONArray("fees").getJSONObject(i);
                    if (fee.getString("academic_year").equals(in.getString("academic_year"))) {
                        rows.put(fee);
                    }
                }
                return answer.put("feeDetails", rows).put("gateway_details", school.opt("gateway_details"));
            case "get-collections.php":
                return answer.put("collections", student == null ? new JSONArray() : student.getJSONArray("collections"));
            case "initiate-transaction.php":
                if (student == null) {
                    return new JSONObject().put("status", 0);
                }
                String transactionId = String.valueOf(nextId++);
                pendingTransactions.put(transactionId, in);
                return new JSONObject().put("status", 1).put("transaction_id", transactionId)
                        .put("mer_txn", in.getString("mer_txn"))
                        .put("residence_phone", student.getString("residence_phone"))
                        .put("parent_email", student.getString("parent_email"));
            case "confirm-transaction.php":
                if (student == null || !"Ok".equals(in.optString("f_code"))
                        || pendingTransactions.remove(in.optString("transaction_id")) == null) {
                    return new JSONObject().put("status", 0);
                }
                return new JSONObject().put("status", 1).put("invoice_id", collect(student, in));
            default:
                return new JSONObject().put("status", "Unknown service");
        }
    }

    /** Lowers each paid fee's balance and records the collection; returns its invoice id. */
    private String collect(JSONObject student, JSONObject in) throws Exception {
        String[] feeIds = in.getString("fee_dts_id").split(",");
        String[] amounts = in.getString("amounts").split(",");
        JSONArray fees = student.getJSONArray("fees");
        int total = 0;
        for (int i = 0; i < feeIds.length; i++) {
            for (int j = 0; j < fees.length(); j++) {
                JSONObject fee = fees.getJSONObject(j);
                if (fee.getString("fee_dts_id").equals(feeIds[i])) {
                    fee.put("balance", fee.getInt("balance") - Integer.parseInt(amounts[i]));
                }
            }
            total += Integer.parseInt(amounts[i]);
        }
        String invoiceId = String.valueOf(nextId++);
        student.getJSONArray("collections").put(new JSONObject().put("invoice_id", invoiceId)
                .put("date", new SimpleDateFormat("dd-MM-yyyy").format(new Date())).put("amount", total));
        return invoiceId;
    }

    /** The loan service: a customer id per 10-digit mobile number, then an application with an address to complete it. */
    private JSONObject loan(String path, JSONObject in) throws Exception {
        JSONObject data = new JSONObject();
        if (path.equals("v1/customer/create-customer")) {
            if (!in.getString("customer_mobile").matches("[0-9]{10}")) {
                return new JSONObject().put("success", false).put("message", "Invalid mobile number");
            }
            data.put("customer_id", loanCustomers.computeIfAbsent(in.getString("customer_mobile"), mobile -> nextId++));
        } else if (path.equals("v1/applications/create") && loanCustomers.containsValue(in.optInt("customer_id"))) {
            loanApplications.add(in);
            data.put("redirect_url", baseUrl() + "loan/apply/" + loanApplications.size());
        } else {
            return null;
        }
        return new JSONObject().put("success", true).put("data", data);
    }
}
