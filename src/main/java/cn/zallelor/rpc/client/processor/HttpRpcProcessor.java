/*
 * Sends RPC calls as JSON POST requests to a plugin endpoint and decodes the reply into the called
 * method's return type. The constructor reduces the given URL to scheme, host and optional port,
 * then appends the package's RPC path. getResult converts the native body through the context and
 * posts it. It then checks, in this order, the HTTP status, the code of the outer R envelope and
 * the embedded RpcError. Each failure becomes a MsgException.
 */
package cn.zallelor.rpc.client.processor;

import cn.zallelor.rpc.PrintLog;
import cn.zallelor.rpc.RpcContext;
import cn.zallelor.rpc.RpcProcessor;
import cn.zallelor.rpc.SiriusLogger;
import cn.zallelor.rpc.SiriusLoggerTransmit;
import cn.zallelor.rpc.entity.RpcBody;
import cn.zallelor.rpc.entity.RpcError;
import cn.zallelor.rpc.entity.RpcNativeBody;
import cn.zallelor.rpc.utils.SerializeUtils;
import cn.zallelor.siriuspro.error.MsgException;
import cn.zallelor.siriuspro.web.R.R;

import com.alibaba.fastjson2.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

public class HttpRpcProcessor implements RpcProcessor, SiriusLoggerTransmit {

    /**
     * Created once when the class loads and shared by every instance, so all processors draw from
     * one connection pool.
     */
    private static final CloseableHttpClient httpClient;

    static {
        // 创建连接池管理器
        final PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        // 设置最大连接数
        connectionManager.setMaxTotal(100);
        // 设置每个路由的最大连接数
        connectionManager.setDefaultMaxPerRoute(20);

        // 创建HttpClient实例
        httpClient = HttpClientBuilder.create()
                .setConnectionManager(connectionManager)
                .build();
    }

    @SneakyThrows
    public HttpRpcProcessor(String siriusUrl, String packageName) {
        // The path and query of siriusUrl are dropped, so only the scheme, host and explicit port
        // precede /api/plugin/<packageName>/sirius-rpc.
        this.address = String.format("%s/api/plugin/%s/sirius-rpc",
                formatUrl(siriusUrl), packageName);
    }
    private String formatUrl(String urlString) throws MalformedURLException {
        // 创建一个URL对象
        URL url = new URL(urlString);

        // 获取协议
        String protocol = url.getProtocol()+"://";

        // 获取主机名
        String host = url.getHost();

        // 获取端口号，如果URL中没有指定端口，则返回-1
        int port = url.getPort();

        // 如果端口号不是-1（即URL中指定了端口号），则将其添加到结果中
        if (port != -1) {
            host += ":" + port;
        }

        // No trailing slash is added; the caller's format string supplies it.
        return protocol+host;
    }

    private final String address;

    @SneakyThrows
    @Override
    public Object getResult(RpcContext context, RpcNativeBody body) {

        // The context builds the wire body, and its JSON becomes the UTF-8 request entity.
        RpcBody rpcBody = context.toJsonRpcBody(body);
        HttpPost post = new HttpPost(address);
        post.setHeader("Content-Type", "application/json");
        post.setEntity(new StringEntity(
                JSONObject.toJSONString(rpcBody), StandardCharsets.UTF_8
        ));
        log.info("[HTTP]RPC请求 -> "+address+" body -> "+rpcBody);
        CloseableHttpResponse response = null;
        try {
            response = httpClient.execute(post);
            // Any status other than 200 skips the body and throws, and the response is still
            // closed in finally.
            if (response.getStatusLine().getStatusCode()==200) {
                String responseBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);

                // A non-zero envelope code is raised with the server's own code and message before
                // the data is examined.
                R r = JSONObject.parseObject(responseBody, R.class);
                if (r.getCode()!=0) throw new MsgException(r.getCode(), r.getMsg());
                // The data must parse as a JSON object holding an RpcBody; null or any other shape
                // is reported as a serialization failure.
                if (!(r.getData() instanceof JSONObject)) throw new MsgException(500,"RPC请求错误，序列化结果异常");
                RpcBody result = ((JSONObject) r.getData()).to(RpcBody.class);
                RpcError error = result.getError();
                // A server-side exception arrives as an RpcError in the body and is rethrown
                // locally with its id and message.
                if (error!=null) throw new MsgException(
                        500, String.format("RPC服务器抛出异常，异常标记码:%s，异常信息:%s", error.getErrorId(), error.getMessage()));
                // The raw result is converted to the proxied method's declared return type.
                return SerializeUtils.parsecJsonObject(result.getResult(), body.getReturnType());

            } else {
                throw new MsgException(500,"RPC请求错误，HTTP状态码不为200");
            }
        } finally {
            // 释放连接回连接池
            try {
                // Errors from close are swallowed so they cannot replace the returned value or the
                // exception already in flight.
                if (response!=null) response.close();
            } catch (Throwable ignore) {}
        }

    }

    /**
     * Defaults to a PrintLog until setLog replaces it.
     */
    private SiriusLogger log = new PrintLog();
    @Override
    public SiriusLogger getLog() {
        return this.log;
    }

    @Override
    public void setLog(SiriusLogger logger) {
        this.log = logger;
    }
}
