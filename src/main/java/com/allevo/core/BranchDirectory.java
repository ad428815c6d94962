package com.allevo.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/** 공개 지점 코드 해석 규칙과 지점 연결 정보 조회입니다. */
public final class BranchDirectory {
    // The allevo.directory system property points the directory at another origin, such as a local
    // stand-in; without it the fixed address stays.
    public static final String ORIGIN = System.getProperty("allevo.directory", "https://203.0.113.10");
    private BranchDirectory() {}

    /**
     * The 256-character limit is applied before trimming.
     */
    public static String code(String raw) throws IOException {
        if (raw == null || raw.length() > 256)
            throw new IOException("지점 코드를 확인하세요.");
        String value = raw.trim();
        if (value.contains(":")) {
            try {
                URI uri = new URI(value);
                if (!"allevo".equals(uri.getScheme()) ||
                        !"branch".equals(uri.getRawAuthority()) ||
                        uri.getRawQuery() != null || uri.getRawFragment() != null ||
                        uri.getRawPath() == null || !uri.getRawPath().startsWith("/"))
                    throw new IOException("지원하지 않는 지점 QR입니다.");
                value = uri.getRawPath().substring(1);
            } catch (URISyntaxException e) { throw new IOException("지점 QR 형식을 확인하세요."); }
        }
        String code = value.toLowerCase(Locale.ROOT);
        // Codes are 1 to 48 characters and start with a letter or digit.
        if (!code.matches("[a-z0-9][a-z0-9_-]{0,47}"))
            throw new IOException("지점 코드는 영문·숫자·-·_로 입력하세요.");
        return code;
    }

    public static String link(String raw) throws IOException {
        return "allevo://branch/" + code(raw);
    }

    public static URL url(String raw) throws IOException {
        return new URL(ORIGIN + "/downloads/" + code(raw) + "/mobile.profile");
    }

    public static Profile read(InputStream source) throws Exception {
        byte[] packet = Wire.read(source, 932);
        // After the 932-byte read, one more read must hit end of stream, so longer bodies are
        // rejected.
        if (source.read() != -1) throw new IOException("잘못된 지점 정보 크기입니다.");
        Profile profile = new Profile(packet);
        // The Profile is built first; only then must the short at offset 6 equal 1.
        if (Wire.wrap(packet).getShort(6) != 1) throw new IOException("일반 지점 연결 정보가 아닙니다.");
        return profile;
    }

    public static Profile fetch(String raw) throws Exception {
        return fetchUrl(url(raw));
    }

    public static Profile unified() throws Exception {
        // Uses a fixed login profile path and skips code parsing.
        return fetchUrl(new URL(ORIGIN + "/downloads/mobile/login.profile"));
    }

    private static Profile fetchUrl(URL endpoint) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) endpoint.openConnection();
        connection.setConnectTimeout(8000); connection.setReadTimeout(8000);
        // Redirects are not followed, so a 3xx status fails below with its code.
        connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
        try {
            int code = connection.getResponseCode();
            // A 404 means "unified login not yet set up" on the fixed path and "unknown branch
            // code" on any other path.
            if (code != 200) throw new IOException(code == 404 ? (endpoint.getPath().equals(
                    "/downloads/mobile/login.profile") ? "통합 로그인 서버 설정이 아직 적용되지 않았습니다. 관리자에게 서버 업데이트를 요청하세요."
                    : "등록되지 않은 지점 코드입니다.") : "로그인 서버 조회 실패 (" + code + ")");
            long declared = connection.getContentLengthLong();
            // -1 means no declared length and is allowed; read still enforces the size.
            if (declared != -1 && declared != 932) throw new IOException("잘못된 지점 정보입니다.");
            // The stream closes before finally disconnects the connection.
            try (InputStream source = connection.getInputStream()) { return read(source); }
        } finally { connection.disconnect(); }
    }
}
