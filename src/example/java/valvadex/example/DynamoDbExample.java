// The example: the application's part (real SDK clients against the local DynamoDB) and the
// agent's part (weaving the clients through the stand-in, opening and ending a transaction, firing
// a configuration change), then each call that the transaction recorded.
package valvadex.example;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.Map;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.dynamodb.DynamoDbAsyncClient;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeDefinition;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.BatchGetItemRequest;
import software.amazon.awssdk.services.dynamodb.model.BatchWriteItemRequest;
import software.amazon.awssdk.services.dynamodb.model.CreateTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DeleteItemRequest;
import software.amazon.awssdk.services.dynamodb.model.DeleteTableRequest;
import software.amazon.awssdk.services.dynamodb.model.GetItemRequest;
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import software.amazon.awssdk.services.dynamodb.model.KeyType;
import software.amazon.awssdk.services.dynamodb.model.KeysAndAttributes;
import software.amazon.awssdk.services.dynamodb.model.ListTablesRequest;
import software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughput;
import software.amazon.awssdk.services.dynamodb.model.PutItemRequest;
import software.amazon.awssdk.services.dynamodb.model.PutRequest;
import software.amazon.awssdk.services.dynamodb.model.QueryRequest;
import software.amazon.awssdk.services.dynamodb.model.ResourceNotFoundException;
import software.amazon.awssdk.services.dynamodb.model.ScalarAttributeType;
import software.amazon.awssdk.services.dynamodb.model.ScanRequest;
import software.amazon.awssdk.services.dynamodb.model.UpdateItemRequest;
import software.amazon.awssdk.services.dynamodb.model.UpdateTableRequest;
import software.amazon.awssdk.services.dynamodb.model.WriteRequest;

import valvadex.agent.api.weaving.Weaver;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.conf.ConfObserver;

public class DynamoDbExample {

	public static void main(String[] args) throws Exception {
		URI endpoint = URI.create(System.getenv().getOrDefault("DYNAMODB_ENDPOINT", "http://127.0.0.1:4567"));
		StaticCredentialsProvider credentials = StaticCredentialsProvider.create(AwsBasicCredentials.create("local", "local"));
		Weaver weaver = new Weaver(new File("target/classes"), "valvadex.dynamodb2_25.WeaveConf");
		DynamoDbClient db = weaver.weave(DynamoDbClient.builder().endpointOverride(endpoint).region(Region.US_EAST_1)
				.credentialsProvider(credentials).build(), DynamoDbClient.class);
		DynamoDbAsyncClient asyncDb = weaver.weave(DynamoDbAsyncClient.builder().endpointOverride(endpoint)
				.region(Region.US_EAST_1).credentialsProvider(credentials).build(), DynamoDbAsyncClient.class);

		TraceContextManager.start();
		String table = "Orders";
		db.createTable(createTable(table));
		db.putItem(PutItemRequest.builder().tableName(table).item(key("1")).build());
		db.putItem(PutItemRequest.builder().tableName(table).item(key("2")).build());
		System.out.println("getItem: " + db.getItem(GetItemRequest.builder().tableName(table).key(key("1")).build()).item());
		db.query(query(table));
		db.scan(ScanRequest.builder().tableName(table).build());
		db.updateItem(updateItem(table));
		db.batchWriteItem(batchWrite(table));
		db.batchGetItem(batchGet(table));
		db.deleteItem(DeleteItemRequest.builder().tableName(table).key(key("2")).build());
		db.listTables(ListTablesRequest.builder().build());
		db.updateTable(UpdateTableRequest.builder().tableName(table).provisionedThroughput(throughput(6)).build());
		db.deleteTable(DeleteTableRequest.builder().tableName(table).build());

		table = "OrdersAsync";
		asyncDb.createTable(createTable(table)).join();
		asyncDb.putItem(PutItemRequest.builder().tableName(table).item(key("1")).build()).join();
		System.out.println("async getItem: " + asyncDb.getItem(GetItemRequest.builder().tableName(table).key(key("1")).build()).join().item());
		asyncDb.query(query(table)).join();
		asyncDb.scan(ScanRequest.builder().tableName(table).build()).join();
		asyncDb.updateItem(updateItem(table)).join();
		asyncDb.batchWriteItem(batchWrite(table)).join();
		asyncDb.batchGetItem(batchGet(table)).join();
		asyncDb.deleteItem(DeleteItemRequest.builder().tableName(table).key(key("1")).build()).join();
		asyncDb.listTables(ListTablesRequest.builder().build()).join();
		asyncDb.deleteTable(DeleteTableRequest.builder().tableName(table).build()).join();

		try {
			db.getItem(GetItemRequest.builder().tableName("Missing").key(key("1")).build());
		} catch (ResourceNotFoundException e) {
			System.out.println("getItem on a missing table: " + e);
		}
		TraceContext tx = TraceContextManager.end();

		System.out.println("Calls recorded in the transaction:");
		for (HttpcContext call : tx.httpCalls) {
			System.out.printf("%-8s %s:%d %-30s status=%d error=%s%n", call.spec.driver, call.spec.host, call.spec.port,
					call.spec.url, call.status, call.error);
		}
		System.out.println("Configuration change ran: " + ConfObserver.run());
		db.close();
		asyncDb.close();
	}

	private static Map<String, AttributeValue> key(String id) {
		return Collections.singletonMap("id", AttributeValue.builder().s(id).build());
	}

	private static ProvisionedThroughput throughput(long units) {
		return ProvisionedThroughput.builder().readCapacityUnits(units).writeCapacityUnits(units).build();
	}

	private static CreateTableRequest createTable(String table) {
		return CreateTableRequest.builder().tableName(table)
				.attributeDefinitions(AttributeDefinition.builder().attributeName("id").attributeType(ScalarAttributeType.S).build())
				.keySchema(KeySchemaElement.builder().attributeName("id").keyType(KeyType.HASH).build())
				.provisionedThroughput(throughput(5)).build();
	}

	private static QueryRequest query(String table) {
		return QueryRequest.builder().tableName(table).keyConditionExpression("id = :id")
				.expressionAttributeValues(Collections.singletonMap(":id", AttributeValue.builder().s("1").build())).build();
	}

	private static UpdateItemRequest updateItem(String table) {
		return UpdateItemRequest.builder().tableName(table).key(key("1")).updateExpression("SET note = :note")
				.expressionAttributeValues(Collections.singletonMap(":note", AttributeValue.builder().s("paid").build())).build();
	}

	private static BatchWriteItemRequest batchWrite(String table) {
		WriteRequest put = WriteRequest.builder().putRequest(PutRequest.builder().item(key("3")).build()).build();
		return BatchWriteItemRequest.builder().requestItems(Collections.singletonMap(table, Collections.singletonList(put))).build();
	}

	private static BatchGetItemRequest batchGet(String table) {
		KeysAndAttributes keys = KeysAndAttributes.builder().keys(key("1"), key("3")).build();
		return BatchGetItemRequest.builder().requestItems(Collections.singletonMap(table, keys)).build();
	}
}
