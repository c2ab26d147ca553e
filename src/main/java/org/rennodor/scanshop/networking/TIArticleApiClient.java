/*
 * Contract for looking up several articles at once for a branch using a token; success yields a
 * map of TArticle keyed by string, failure an Integer and a JSONObject.
 */
package org.rennodor.scanshop.networking;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;

public interface TIArticleApiClient {
    public void getArticleDetail(String token, String branchId, ArrayList<String> articleIds,
                                 Function1<? super HashMap<String, TArticle>, Unit> onSuccess,
                                 Function2<? super Integer, ? super JSONObject, Unit> onFailure);
}
