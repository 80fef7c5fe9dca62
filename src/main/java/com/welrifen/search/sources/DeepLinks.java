/*
 * Adds two fixed navigation shortcuts, home and work, to the index. addDeepLinkExplicit builds
 * each one as a DeepLinkExplicit whose VIEW intent carries a google.navigation URI and is pinned
 * to the Maps package. It also sets a title, a separate search string, and a remote icon URL as
 * the thumbnail parameter.
 */
package com.welrifen.search.sources;

import android.content.Intent;
import android.net.Uri;

import com.welrifen.search.Index;
import com.welrifen.search.model.searchresult.DeepLinkExplicit;
import com.welrifen.search.model.searchresult.SearchResult;

public class DeepLinks {
    public static void crawl(Index index) {
        addDeepLinkExplicit(index, "com.google.android.apps.maps",
                "Navigate Home", "Home",
                "google.navigation:q=home",
                "https://cdn0.iconfinder.com/data/icons/free-business-desktop-icons/256/Home.png");

        addDeepLinkExplicit(index, "com.google.android.apps.maps",
                "Navigate to Work", "Work",
                "google.navigation:q=work",
                "http://icons.iconarchive.com/icons/awicons/vista-artistic/256/office-building-icon.png");
    }

    private static void addDeepLinkExplicit(Index index,
                                            String appPackage,
                                            String title,
                                            String searchString,
                                            String searchUri,
                                            String iconUrl)
    {
        SearchResult deepLink = new DeepLinkExplicit();
        deepLink.setTitle(title);
        // The search string is shorter than the title, for example "Home" for "Navigate Home", so
        // the typed text to match differs from the shown text.
        deepLink.setSearchString(searchString);
        deepLink.setThumbnailParameter(iconUrl);
        
        Uri navigationIntentUri = Uri.parse(searchUri);
        Intent intent = new Intent(Intent.ACTION_VIEW, navigationIntentUri);
        // setPackage makes the intent resolve only to that app. If it isn't installed, starting
        // the intent throws ActivityNotFoundException.
        intent.setPackage(appPackage);
        deepLink.setIntent(intent);
        index.add(deepLink);
    }
}
