package com.quarotor.branded.model;

/**
 * Called once SavedArticle.downloadAndImportSavedArticles has finished.
 */
public interface OnSavedArticlesDownloadCompleteListener {
    /**
     * Also called when no user is logged in or the query failed.
     */
    void onSavedArticlesDownloadComplete();
}
