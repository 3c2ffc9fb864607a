/*
 * Runnable that calls showIssueDialog on the given PurchaseActivity; onInventory passes it to
 * runOnUiThread when a purchase has no sku.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

final class ShowIssueRunnable implements Runnable {

    private final PurchaseActivity activity;

    public ShowIssueRunnable(PurchaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.showIssueDialog();
    }

}
