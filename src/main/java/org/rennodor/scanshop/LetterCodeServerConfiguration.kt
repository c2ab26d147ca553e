package org.rennodor.scanshop

abstract class LetterCodeServerConfiguration: NCIServerConfiguration {
    private var selectedCode: String? = null;

    companion object {
        private val SERVER_PATTERN = Regex("\nServer=([A-Z])(?:$|\n)");
    }

    override fun getServerUrl(): String = resolveUrl();

    override fun toTransferCode(): String =
            formatIfNotDefault(selectedCode, defaultCode) { "\nServer=$it" };

    open fun selectByCode(code: String): NCIServerConfiguration {
        selectedCode = serverMap[code]; // select else default value
        return this;
    }

    open fun selectByName(name: String): NCIServerConfiguration {
        selectedCode = urlMap[name] ?: defaultCode;
        return this;
    }

    abstract val defaultCode: String;

    abstract val fallbackUrl: String;
    open val url: String
        get() = resolveUrl();

    abstract val serverMap: HashMap<String, String>;

    open val shortUrl: String
        get() = resolveUrl();

    open fun resolveUrl(): String = serverMap[selectedCode ?: defaultCode] ?: fallbackUrl;

    private val urlMap: Map<String, String> by lazy { serverMap.invert(); }
}
