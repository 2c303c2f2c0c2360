package org.prinevik.ai.agent.utils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.DnsResolver;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;

/**
 * Outbound HTTP for tools. URLs chosen at run time (for example by the model) go through
 * {@link #requirePublicHttpUrl} and {@link #newPublicOnlyClient}, which only reach public
 * addresses; the URL a tool is configured with goes through {@link #newClient}, which reaches any
 * address, loopback and internal hosts included. The host helpers decide whether credentials meant
 * for the configured host may be sent.
 */
public final class OutboundUrlGuard {

    /** scheme://authority at the start of a URL or URL template. */
    private static final Pattern AUTHORITY = Pattern.compile("^([A-Za-z][A-Za-z0-9+.-]*)://([^/?#]*)");

    /** Resolves like the system, but refuses a host with any non-public address. */
    private static final DnsResolver PUBLIC_ONLY_DNS = host -> {
        InetAddress[] addresses = SystemDefaultDnsResolver.INSTANCE.resolve(host);
        for (InetAddress address : addresses) {
            if (!isPublic(address)) {
                throw new UnknownHostException(host + " resolves to a non-public address");
            }
        }
        return addresses;
    };

    private OutboundUrlGuard() {
    }

    /**
     * Returns the URL as a URI when it is http(s) and its host resolves only to public addresses.
     *
     * @throws IllegalArgumentException with the reason otherwise
     */
    public static URI requirePublicHttpUrl(String url) {
        URI uri;
        try {
            uri = new URI(url);
        } catch (Exception e) {
            throw new IllegalArgumentException("the URL is malformed");
        }
        String scheme = uri.getScheme();
        if (scheme == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            throw new IllegalArgumentException("only http and https URLs are allowed");
        }
        String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("the URL has no host");
        }
        InetAddress[] addresses;
        try {
            addresses = InetAddress.getAllByName(host);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("the host " + host + " cannot be resolved");
        }
        for (InetAddress address : addresses) {
            if (!isPublic(address)) {
                throw new IllegalArgumentException("the host " + host + " is a private, loopback or link-local address");
            }
        }
        return uri;
    }

    /**
     * A client that follows no redirects and connects only to public addresses, checked again when
     * it resolves the host, so a DNS answer that changed since the URL check is refused too.
     */
    public static CloseableHttpClient newPublicOnlyClient() {
        return HttpClients.custom()
                .disableRedirectHandling()
                .setDnsResolver(PUBLIC_ONLY_DNS)
                .build();
    }

    /**
     * A plain client for the tool's configured URL.
     */
    public static CloseableHttpClient newClient() {
        return HttpClients.createDefault();
    }

    /**
     * The lower-cased host of the URL, or null when it has none or does not parse.
     */
    public static String hostOf(String url) {
        if (url == null) {
            return null;
        }
        try {
            String host = new URI(url.trim()).getHost();
            return host != null ? host.toLowerCase() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The lower-cased host of a configured URL whose hash variables are already resolved. It may
     * still hold {placeholder} tokens for the model's values; when one sits in the scheme or
     * authority the host is not fixed by the configuration, and null is returned.
     */
    public static String configuredHost(String urlTemplate) {
        if (urlTemplate == null) {
            return null;
        }
        Matcher m = AUTHORITY.matcher(urlTemplate.trim());
        if (!m.find() || m.group(2).contains("{") || m.group(2).contains("}")) {
            return null;
        }
        return hostOf(m.group(1) + "://" + m.group(2));
    }

    /**
     * True only when both hosts are known and equal, ignoring case.
     */
    public static boolean isSameHost(String host, String otherHost) {
        return host != null && !host.isEmpty() && host.equalsIgnoreCase(otherHost);
    }

    private static boolean isPublic(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress()) {
            return false;
        }
        // IPv6 unique local addresses (fc00::/7) are the IPv6 private range.
        return !(address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc);
    }
}
