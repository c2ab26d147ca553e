package org.rennodor.scanshop.networking

import com.fasterxml.jackson.core.type.TypeReference
import java.util.HashMap

class TNetworkClientBaseGetArticleDetailInvokeInlinedReadValueClosure1x1 : TypeReference<HashMap<String, TArticle>>() {}
