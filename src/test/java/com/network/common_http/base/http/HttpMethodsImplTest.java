package com.network.common_http.base.http;

import static com.solvito.Helpers.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.networkRequest.base.http.ApiConstant;
import com.example.networkRequest.base.http.HttpMethodsMainCenter;
import com.example.networkRequest.base.http.HttpMethodsMainCenter.HttpEnum;
import com.solvito.lyyCustom.ApiServer;
import com.solvito.wantiku.bean.CCAudioUserBean;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class HttpMethodsImplTest {
	@Rule
	public MockWebServer server = new MockWebServer();

	private final List<String> answers = new ArrayList<>();

	@Before
	public void pointAtServer() {
		// Runs before each test. RetrofitClient rebuilds itself when BASE_URL changes, so each
		// test uses its own server's port.
		ApiConstant.BASE_URL = server.url("/api/").toString();
	}

	@Test
	public void ccAudioUsersComeFromGetAll() throws Exception {
		server.enqueue(new MockResponse().setBody("{\"msgCode\":1,\"msg\":\"ok\",\"data\":["
				+ "{\"id\":1,\"userId\":\"u1\",\"userName\":\"Li\"},{\"id\":2,\"userId\":\"u2\",\"userName\":\"Wang\"}]}"));
		List<List<CCAudioUserBean>> got = new ArrayList<>();
		ApiServer.INSTANCE.getCCAudioUserGet(1, users -> {
			got.add(users);
			return Unit.INSTANCE;
		});
		waitUntil(() -> !got.isEmpty());
		assertEquals(List.of(new CCAudioUserBean(1, "u1", "Li"), new CCAudioUserBean(2, "u2", "Wang")), got.get(0));
		RecordedRequest request = server.takeRequest();
		// The common platform parameter goes in the query of a GET.
		assertEquals("GET /api/CCAudioUser/GetAll?platform=android HTTP/1.1", request.getRequestLine());
		assertEquals("android", request.getHeader("platform"));
		assertEquals("application/json", request.getHeader("Accept"));
	}

	@Test
	public void postSendsBodyAndFailuresReachErrorMessage() throws Exception {
		server.enqueue(new MockResponse().setBody("{\"msgCode\":1,\"data\":{\"saved\":true}}"));
		request(HttpEnum.POST, Map.of("name", "x"));
		// On msgCode 1 the data callback gets data as its JSON text.
		assertEquals("data {\"saved\":true}", answers.get(0));
		RecordedRequest post = server.takeRequest();
		assertEquals("POST /api/Echo HTTP/1.1", post.getRequestLine());
		assertEquals("{\"name\":\"x\"}", post.getBody().readUtf8());

		server.enqueue(new MockResponse().setBody("{\"msgCode\":0,\"msg\":\"no such user\"}"));
		request(HttpEnum.GET, Map.of());
		// A msgCode other than 1 reaches the error callback with the server's msg.
		assertEquals("error 0 no such user", answers.get(1));

		server.enqueue(new MockResponse().setBody("{\"data\":1}"));
		request(HttpEnum.GET, Map.of());
		// With neither msgCode nor msg, the code is null and the message is a fixed default.
		assertEquals("error null 接口没有返回错误信息", answers.get(2));

		// too short to be gzip: the failure is an EOFException without a message
		server.enqueue(new MockResponse().setHeader("Content-Encoding", "gzip").setBody("{}"));
		request(HttpEnum.GET, Map.of());
		// An exception without a message leaves an empty text after the fixed prefix.
		assertEquals("error 系统错误 ", answers.get(3));

		// After shutdown the next call fails to connect.
		server.shutdown();
		request(HttpEnum.GET, Map.of());
		assertTrue(answers.get(4), answers.get(4).startsWith("error 系统错误 Failed to connect"));
	}

	private void request(HttpEnum verb, Map<String, Object> data) {
		// Counted before the call, so the wait is for this answer and not an earlier one.
		int before = answers.size();
		HttpMethodsMainCenter.Companion.getInstance().httpsRequest(verb, "Echo", data, json -> {
			answers.add("data " + json);
			return Unit.INSTANCE;
		}, (code, msg) -> {
			answers.add("error " + code + " " + msg);
			return Unit.INSTANCE;
		});
		waitUntil(() -> answers.size() > before);
	}
}
