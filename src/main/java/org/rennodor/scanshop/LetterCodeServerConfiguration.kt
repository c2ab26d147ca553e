/*
 * Maps single-letter server codes to URLs through serverMap, remembering one selected code and
 * falling back to defaultCode's entry, then to fallbackUrl.
 */
package org.rennodor.scanshop

abstract class LetterCodeServerConfiguration: NCIServerConfiguration {
    private var selectedCode: String? = null;

    companion object {
        private val SERVER_PATTERN = Regex("\nServer=([A-Z])(?:$|\n)");
    }

    override fun getServerUrl(): String = resolveUrl();

    override fun toTransferCode(): String =
            selectedCode.formatIfNotDefault(defaultCode) { "\nServer=$it" };

    override fun findServerConfigurationByCode(code: String): NCIServerConfiguration {
        // An unknown code stores null, which resolveUrl treats as defaultCode; returning this
        // means the selection changes this instance.
        selectedCode = code.takeIf { serverMap.containsKey(it) }; // select else default value
        return this;
    }

    override fun findServerConfigurationByName(name: String): NCIServerConfiguration {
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

    /**
     * Gives the resolved URL, same as getServerUrl.
     */
    override val serverCode: String
        get() = resolveUrl();

    override fun getDefaultServerCode(): String = serverMap[defaultCode] ?: fallbackUrl;

    open fun resolveUrl(): String = serverMap[selectedCode ?: defaultCode] ?: fallbackUrl;

    /**
     * Built once, on first access, from serverMap as it is at that time.
     */
    private val urlMap: Map<String, String> by lazy { serverMap.invertMap(); }
}
