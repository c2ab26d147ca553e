/*
 * Jackson type token for deserializing JSON into a String-keyed TArticle HashMap.
 */
package org.rennodor.scanshop.networking

import com.fasterxml.jackson.core.type.TypeReference
import java.util.HashMap

class ArticleMapTypeReference : TypeReference<HashMap<String, TArticle>>() {}
