/*
 * Holds one fee row as plain strings, filled through setters and read by FeeAdapter. No field is
 * checked or converted, so amounts and dates stay as text.
 */
package model;

public class FeeItem {
    /**
     * FeeAdapter compares gatewayEnabled with "Yes" and status with "2" to decide the Pay button
     * and the Due or Paid label.
     */
    private String feeDtsId, title, termDate, gatewayEnabled, totalFee, status, balance;

    public String getFeeDtsId() { return feeDtsId; }
    public void setFeeDtsId(String feeDtsId) { this.feeDtsId = feeDtsId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getTermDate() { return termDate; }
    public void setTermDate(String termDate) { this.termDate = termDate; }
    public String getGatewayEnabled() { return gatewayEnabled; }
    public void setGatewayEnabled(String gatewayEnabled) { this.gatewayEnabled = gatewayEnabled; }
    public String getTotalFee() { return totalFee; }
    public void setTotalFee(String totalFee) { this.totalFee = totalFee; }
    /** "1" paid, "2" due. */
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getBalance() { return balance; }
    public void setBalance(String balance) { this.balance = balance; }
}
