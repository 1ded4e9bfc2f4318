package valvadex.dynamodb2_25;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.client.builder.AwsClientBuilder;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.dynamodb.DynamoDbAsyncClient;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeDefinition;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.BatchGetItemRequest;
import software.amazon.awssdk.services.dynamodb.model.CreateTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DeleteTableRequest;
import software.amazon.awssdk.services.dynamodb.model.GetItemRequest;
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import software.amazon.awssdk.services.dynamodb.model.KeyType;
import software.amazon.awssdk.services.dynamodb.model.KeysAndAttributes;
import software.amazon.awssdk.services.dynamodb.model.ListTablesRequest;
import software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughput;
import software.amazon.awssdk.services.dynamodb.model.PutItemRequest;
import software.amazon.awssdk.services.dynamodb.model.ResourceNotFoundException;
import software.amazon.awssdk.services.dynamodb.model.ScalarAttributeType;

import valvadex.agent.Configure;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.Weaver;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.conf.ConfObserver;

/** The plug-in as the stand-in agent weaves it into real SDK clients, against dynalite. */
class DynamoDbTracingTest {
	static final URI ENDPOINT = URI.create(System.getenv().getOrDefault("DYNAMODB_ENDPOINT", "http://127.0.0.1:4567"));
	static final String TABLE = "Tracing";
	static final GetItemRequest GET = GetItemRequest.builder().tableName(TABLE).key(item("1", null)).build();
	static final GetItemRequest GET_MISSING = GetItemRequest.builder().tableName("Missing").key(item("1", null)).build();

	static Weaver weaver;
	static DynamoDbClient db;
	static DynamoDbAsyncClient asyncDb;

	@BeforeAll
	static void weaveClients() throws Exception {
		weaver = new Weaver(new File("target/classes"), WeaveConf.class.getName());
		db = weaver.weave(local(DynamoDbClient.builder(), ENDPOINT).build(), DynamoDbClient.class);
		asyncDb = weaver.weave(local(DynamoDbAsyncClient.builder(), ENDPOINT).build(), DynamoDbAsyncClient.class);
		db.createTable(CreateTableRequest.builder().tableName(TABLE)
				.attributeDefinitions(AttributeDefinition.builder().attributeName("id").attributeType(ScalarAttributeType.S).build())
				.keySchema(KeySchemaElement.builder().attributeName("id").keyType(KeyType.HASH).build())
				.provisionedThroughput(ProvisionedThroughput.builder().readCapacityUnits(5L).writeCapacityUnits(5L).build()).build());
		db.putItem(PutItemRequest.builder().tableName(TABLE).item(item("1", "paid")).build());
	}

	@AfterEach
	void endTransaction() {
		TraceContextManager.end();
	}

	@AfterAll
	static void dropTable() {
		db.deleteTable(DeleteTableRequest.builder().tableName(TABLE).build());
		db.close();
		asyncDb.close();
	}

	@Test
	void syncCallsAreRecordedAndHandBackTheSdkResult() {
		TraceContext tx = TraceContextManager.start();
		db.putItem(PutItemRequest.builder().tableName(TABLE).item(item("2", "open")).build());
		assertEquals("open", db.getItem(GetItemRequest.builder().tableName(TABLE).key(item("2", null)).build()).item().get("note").s());
		db.listTables(ListTablesRequest.builder().build());
		db.batchGetItem(BatchGetItemRequest.builder()
				.requestItems(Collections.singletonMap(TABLE, KeysAndAttributes.builder().keys(item("1", null)).build())).build());

		assertEquals(Arrays.asList("/@putItem(Tracing)", "/@getItem(Tracing)", "/@listTables", "/@batchGetItem"), urls(tx));
		for (HttpcContext call : tx.httpCalls) {
			assertEquals("DynamoDB", call.spec.driver);
			assertEquals(ENDPOINT.getHost(), call.spec.host);
			assertEquals(ENDPOINT.getPort(), call.spec.port);
			assertEquals(200, call.status);
			assertNull(call.error);
			assertTrue(call.elapsed >= 0);
		}
		assertNull(tx.option);
	}

	@Test
	void asyncCallsEndWhenTheirFutureCompletes() {
		TraceContext tx = TraceContextManager.start();
		asyncDb.listTables(ListTablesRequest.builder().build()).join();
		assertEquals("paid", asyncDb.getItem(GET).join().item().get("note").s());

		assertEquals(Arrays.asList("/@listTables", "/@getItem(Tracing)"), urls(tx));
		for (HttpcContext call : tx.httpCalls) {
			assertEquals(200, call.status);
			assertTrue(call.elapsed >= 0);
		}
		assertNull(tx.option);
	}

	@Test
	void aCallStartedWhileAnotherIsPendingEndsItsOwnRecordOnly() {
		TraceContext tx = TraceContextManager.start();
		CompletableFuture<?> first = asyncDb.getItem(GET);
		CompletableFuture<?> second = asyncDb.listTables(ListTablesRequest.builder().build());
		CompletableFuture.allOf(first, second).join();
		HttpcContext pending = TxHttpC.startHttpCall(new HttpCallSpec());
		tx.option = pending;
		db.getItem(GET);

		assertEquals(Arrays.asList("/@getItem(Tracing)", "/@listTables", null, "/@getItem(Tracing)"), urls(tx));
		for (HttpcContext call : tx.httpCalls) {
			if (call == pending)
				assertEquals(-1, call.elapsed);
			else
				assertEquals(200, call.status);
		}
	}

	@Test
	void weaveConfIsRegisteredAndRunAgainOnAConfigurationChange() {
		int reads = Configure.reads();
		assertTrue(ConfObserver.run().contains("weaving@dynamodb-2.25"));
		assertEquals(reads + 1, Configure.reads());
	}

	@Test
	void aFailingCallReachesTheCallerUnchangedAndIsRecordedWithItsError() {
		TraceContext tx = TraceContextManager.start();
		ResourceNotFoundException thrown = assertThrows(ResourceNotFoundException.class, () -> db.getItem(GET_MISSING));
		CompletionException failed = assertThrows(CompletionException.class, () -> asyncDb.getItem(GET_MISSING).join());
		assertTrue(failed.getCause() instanceof ResourceNotFoundException);
		db.getItem(GET);

		assertEquals(Arrays.asList("/@getItem(Missing)", "/@getItem(Missing)", "/@getItem(Tracing)"), urls(tx));
		assertSame(thrown, tx.httpCalls.get(0).error);
		assertSame(failed, tx.httpCalls.get(1).error);
		assertEquals(0, tx.httpCalls.get(0).status);
		assertEquals(0, tx.httpCalls.get(1).status);
		assertEquals(200, tx.httpCalls.get(2).status);
	}

	@Test
	void aCallOnAThreadWithNoTransactionIsNotRecordedAndKeepsItsResult() {
		TraceContext tx = TraceContextManager.start();
		assertEquals("paid", CompletableFuture.supplyAsync(() -> db.getItem(GET)).join().item().get("note").s());
		assertTrue(tx.httpCalls.isEmpty());
	}

	@Test
	void anEndpointWithAPathGivesThatPathBeforeTheOperation() throws Exception {
		try (DynamoDbClient withPath = weaver.weave(local(DynamoDbClient.builder(), ENDPOINT.resolve("/ddb")).build(), DynamoDbClient.class)) {
			TraceContext tx = TraceContextManager.start();
			withPath.listTables(ListTablesRequest.builder().build());
			assertEquals(Arrays.asList("/ddb@listTables"), urls(tx));
		}
	}

	static <B extends AwsClientBuilder<B, ?>> B local(B builder, URI endpoint) {
		return builder.endpointOverride(endpoint).region(Region.US_EAST_1)
				.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("local", "local")));
	}

	static Map<String, AttributeValue> item(String id, String note) {
		Map<String, AttributeValue> item = new HashMap<>();
		item.put("id", AttributeValue.builder().s(id).build());
		if (note != null)
			item.put("note", AttributeValue.builder().s(note).build());
		return item;
	}

	static List<String> urls(TraceContext tx) {
		List<String> urls = new ArrayList<>();
		for (HttpcContext call : tx.httpCalls)
			urls.add(call.spec.url);
		return urls;
	}
}
