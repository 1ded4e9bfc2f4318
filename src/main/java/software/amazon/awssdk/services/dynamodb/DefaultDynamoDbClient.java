/*
 * Wraps each listed DynamoDB client operation so that it is recorded as an outgoing HTTP call on
 * the current thread's trace. Every operation method has the same shape. First, traceDynamoDbStart
 * looks up the thread-local TraceContext, builds an HttpCallSpec from the client endpoint, the
 * operation name and the table name, and parks the started call in ctx.option. Next, the response
 * comes from an OriginMethod call. Finally, traceDynamoDbEnd runs from finally, reads ctx.option
 * back, ends that call with the HTTP status and any thrown error, and clears the slot. Start must
 * run before end on the same context, and tracing failures are logged instead of reaching the
 * caller.
 */
package software.amazon.awssdk.services.dynamodb;

import java.net.URI;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.SdkClientConfiguration;
import software.amazon.awssdk.core.client.config.SdkClientOption;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.http.SdkHttpFullResponse;
import software.amazon.awssdk.services.dynamodb.model.BatchGetItemRequest;
import software.amazon.awssdk.services.dynamodb.model.BatchGetItemResponse;
import software.amazon.awssdk.services.dynamodb.model.BatchWriteItemRequest;
import software.amazon.awssdk.services.dynamodb.model.BatchWriteItemResponse;
import software.amazon.awssdk.services.dynamodb.model.ConditionalCheckFailedException;
import software.amazon.awssdk.services.dynamodb.model.CreateTableRequest;
import software.amazon.awssdk.services.dynamodb.model.CreateTableResponse;
import software.amazon.awssdk.services.dynamodb.model.DeleteItemRequest;
import software.amazon.awssdk.services.dynamodb.model.DeleteItemResponse;
import software.amazon.awssdk.services.dynamodb.model.DeleteTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DeleteTableResponse;
import software.amazon.awssdk.services.dynamodb.model.DynamoDbException;
import software.amazon.awssdk.services.dynamodb.model.DynamoDbResponse;
import software.amazon.awssdk.services.dynamodb.model.GetItemRequest;
import software.amazon.awssdk.services.dynamodb.model.GetItemResponse;
import software.amazon.awssdk.services.dynamodb.model.InternalServerErrorException;
import software.amazon.awssdk.services.dynamodb.model.ItemCollectionSizeLimitExceededException;
import software.amazon.awssdk.services.dynamodb.model.LimitExceededException;
import software.amazon.awssdk.services.dynamodb.model.ListTablesRequest;
import software.amazon.awssdk.services.dynamodb.model.ListTablesResponse;
import software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughputExceededException;
import software.amazon.awssdk.services.dynamodb.model.PutItemRequest;
import software.amazon.awssdk.services.dynamodb.model.PutItemResponse;
import software.amazon.awssdk.services.dynamodb.model.QueryRequest;
import software.amazon.awssdk.services.dynamodb.model.QueryResponse;
import software.amazon.awssdk.services.dynamodb.model.RequestLimitExceededException;
import software.amazon.awssdk.services.dynamodb.model.ResourceInUseException;
import software.amazon.awssdk.services.dynamodb.model.ResourceNotFoundException;
import software.amazon.awssdk.services.dynamodb.model.ScanRequest;
import software.amazon.awssdk.services.dynamodb.model.ScanResponse;
import software.amazon.awssdk.services.dynamodb.model.TransactionConflictException;
import software.amazon.awssdk.services.dynamodb.model.UpdateItemRequest;
import software.amazon.awssdk.services.dynamodb.model.UpdateItemResponse;
import software.amazon.awssdk.services.dynamodb.model.UpdateTableRequest;
import software.amazon.awssdk.services.dynamodb.model.UpdateTableResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.ref.OBJECT;

@Weaving
final class DefaultDynamoDbClient {

	/**
	 * Only read, never assigned, in this class; getEndpoint checks it for null before asking it
	 * for SdkClientOption.ENDPOINT.
	 */
	private SdkClientConfiguration clientConfiguration;

	public GetItemResponse getItem(GetItemRequest getItemRequest)
			throws ProvisionedThroughputExceededException, ResourceNotFoundException, RequestLimitExceededException,
			InternalServerErrorException, AwsServiceException, SdkClientException, DynamoDbException {

		// Started before the OriginMethod call so that both a return and a throw reach the
		// matching end in finally; the table name goes into the recorded URL, e.g.
		// "/@getItem(Orders)" for a table named Orders on an endpoint with no path.
		TraceContext ctx = traceDynamoDbStart("getItem", getItemRequest.tableName());
		// Final copy for the finally block; it holds the same reference as ctx.
		final TraceContext fCtx = ctx;
		
		// Holder that lets the finally block see what was thrown; it stays null when the call
		// returns normally.
		OBJECT<Throwable> thr = new OBJECT<>();
		// Stays null if the call throws, so traceDynamoDbEnd then records status 0.
		GetItemResponse res = null;
		try {
			// Supplies the operation's response; everything around this line only records the
			// call.
			res = OriginMethod.callDynamoDbException();
			return res;
		} catch(Throwable t) {
			thr.value = t;
			// Rethrown unchanged after being captured, so the caller sees the same exception it
			// would see without tracing.
			throw t;
		} finally {
			// Runs on return and on throw alike, so a started call is ended either way.
			traceDynamoDbEnd(fCtx, res, thr.value);
		}
	};

	public BatchGetItemResponse batchGetItem(BatchGetItemRequest batchGetItemRequest)
			throws ProvisionedThroughputExceededException, ResourceNotFoundException, RequestLimitExceededException,
			InternalServerErrorException, AwsServiceException, SdkClientException, DynamoDbException {
		
		// No table name is taken from this request, so the recorded URL has no parenthesised part,
		// e.g. "/@batchGetItem".
		TraceContext ctx = traceDynamoDbStart("batchGetItem", null);
		final TraceContext fCtx = ctx;

		OBJECT<Throwable> thr = new OBJECT<>();
		BatchGetItemResponse res = null;
		try {
			res = OriginMethod.callDynamoDbException();
			return res;
		} catch(Throwable t) {
			thr.value = t;
			throw t;
		} finally {
			traceDynamoDbEnd(fCtx, res, thr.value);
		}
	}

	public BatchWriteItemResponse batchWriteItem(BatchWriteItemRequest batchWriteItemRequest)
			throws ProvisionedThroughputExceededException, ResourceNotFoundException,
			ItemCollectionSizeLimitExceededException, RequestLimitExceededException, InternalServerErrorException,
			AwsServiceException, SdkClientException, DynamoDbException {
		
		// Also passes no table name, giving a URL such as "/@batchWriteItem".
		TraceContext ctx = traceDynamoDbStart("batchWriteItem", null);
		final TraceContext fCtx = ctx;
		
		OBJECT<Throwable> thr = new OBJECT<>();
		BatchWriteItemResponse res = null;
		try {
			// Uses its own OriginMethod entry, unlike the read operations; the tracing around it
			// is identical.
			res = OriginMethod.callDynamoDbBatchWriteItemException();
			return res;
		} catch(Throwable t) {
			thr.value = t;
			throw t;
		} finally {
			traceDynamoDbEnd(fCtx, res, thr.value);
		}
	}

	public PutItemResponse putItem(PutItemRequest putItemRequest) throws ConditionalCheckFailedException,
			ProvisionedThroughputExceededException, ResourceNotFoundException, ItemCollectionSizeLimitExceededException,
			TransactionConflictException, RequestLimitExceededException, InternalServerErrorException,
			AwsServiceException, SdkClientException, DynamoDbException {


		// The table name goes into the URL as "(name)" after "@putItem".
		TraceContext ctx = traceDynamoDbStart("putItem", putItemRequest.tableName());
		final TraceContext fCtx = ctx;
		
		OBJECT<Throwable> thr = new OBJECT<>();
		PutItemResponse res = null;
		try {
			// putItem uses the same OriginMethod entry as deleteItem and updateItem.
			res = OriginMethod.callDynamoDbUpdateItemException();
			return res;
		} catch(Throwable t) {
			thr.value = t;
			throw t;
		} finally {
			traceDynamoDbEnd(fCtx, res, thr.value);
		}
	}

	public DeleteItemResponse deleteItem(DeleteItemRequest deleteItemRequest) throws ConditionalCheckFailedException,
			ProvisionedThroughputExceededException, ResourceNotFoundException, ItemCollectionSizeLimitExceededException,
			TransactionConflictException, RequestLimitExceededException, InternalServerErrorException,
			AwsServiceException, SdkClientException, DynamoDbException {

		TraceContext ctx = traceDynamoDbStart("deleteItem", deleteItemRequest.tableName());
		final TraceContext fCtx = ctx;
		
		OBJECT<Throwable> thr = new OBJECT<>();
		DeleteItemResponse res = null;
		try {
			// Shares the entry used by putItem and updateItem.
			res = OriginMethod.callDynamoDbUpdateItemException();
			return res;
		} catch(Throwable t) {
			thr.value = t;
			throw t;
		} finally {
			traceDynamoDbEnd(fCtx, res, thr.value);
		}
	}

	public ListTablesResponse listTables(ListTablesRequest listTablesRequest)
			throws InternalServerErrorException, AwsServiceException, SdkClientException, DynamoDbException {

		// Listing has no single table, so null is passed and the URL ends at "@listTables".
		TraceContext ctx = traceDynamoDbStart("listTables", null);
		final TraceContext fCtx = ctx;
		
		OBJECT<Throwable> thr = new OBJECT<>();
		ListTablesResponse res = null;
		try {
			res = OriginMethod.callDynamoDbListTablesException();
			return res;
		} catch(Throwable t) {
			thr.value = t;
			throw t;
		} finally {
			traceDynamoDbEnd(fCtx, res, thr.value);
		}
	}

	public CreateTableResponse createTable(CreateTableRequest createTableRequest) throws ResourceInUseException,
			LimitExceededException, InternalServerErrorException, AwsServiceException, SdkClientException, DynamoDbException {
		
		TraceContext ctx = traceDynamoDbStart("createTable", createTableRequest.tableName());
		final TraceContext fCtx = ctx;
		
		OBJECT<Throwable> thr = new OBJECT<>();
		CreateTableResponse res = null;
		try {
			// createTable has its own OriginMethod entry; deleteTable and updateTable share a
			// different one.
			res = OriginMethod.callDynamoDbCreateTableException();
			return res;
		} catch(Throwable t) {
			thr.value = t;
			throw t;
		} finally {
			traceDynamoDbEnd(fCtx, res, thr.value);
		}
	}

	public DeleteTableResponse deleteTable(DeleteTableRequest deleteTableRequest) throws ResourceInUseException,
			ResourceNotFoundException, LimitExceededException, InternalServerErrorException, AwsServiceException,
			SdkClientException, DynamoDbException {
		
		TraceContext ctx = traceDynamoDbStart("deleteTable", deleteTableRequest.tableName());
		final TraceContext fCtx = ctx;
		
		OBJECT<Throwable> thr = new OBJECT<>();
		DeleteTableResponse res = null;
		try {
			// Shares the OriginMethod entry used by updateTable.
			res = OriginMethod.callDynamoDbUpdateTableException();
			return res;
		} catch(Throwable t) {
			thr.value = t;
			throw t;
		} finally {
			traceDynamoDbEnd(fCtx, res, thr.value);
		}
	}

	public ScanResponse scan(ScanRequest scanRequest)
			throws ProvisionedThroughputExceededException, ResourceNotFoundException, RequestLimitExceededException,
			InternalServerErrorException, AwsServiceException, SdkClientException, DynamoDbException {
		
		// The scan's table name is recorded in the URL, e.g. "/@scan(Orders)".
		TraceContext ctx = traceDynamoDbStart("scan", scanRequest.tableName());
		final TraceContext fCtx = ctx;
		
		OBJECT<Throwable> thr = new OBJECT<>();
		ScanResponse res = null;
		try {
			res = OriginMethod.callDynamoDbException();
			return res;
		} catch(Throwable t) {
			thr.value = t;
			throw t;
		} finally {
			traceDynamoDbEnd(fCtx, res, thr.value);
		}
	}

	public QueryResponse query(QueryRequest queryRequest)
			throws ProvisionedThroughputExceededException, ResourceNotFoundException, RequestLimitExceededException,
			InternalServerErrorException, AwsServiceException, SdkClientException, DynamoDbException {

		TraceContext ctx = traceDynamoDbStart("query", queryRequest.tableName());
		final TraceContext fCtx = ctx;
		
		OBJECT<Throwable> thr = new OBJECT<>();
		QueryResponse res = null;
		try {
			// query uses the same OriginMethod entry as getItem, batchGetItem and scan.
			res = OriginMethod.callDynamoDbException();
			return res;
		} catch(Throwable t) {
			thr.value = t;
			throw t;
		} finally {
			traceDynamoDbEnd(fCtx, res, thr.value);
		}
	}

	public UpdateItemResponse updateItem(UpdateItemRequest updateItemRequest)
			throws ConditionalCheckFailedException, ProvisionedThroughputExceededException, ResourceNotFoundException,
			ItemCollectionSizeLimitExceededException, TransactionConflictException, RequestLimitExceededException,
			InternalServerErrorException, AwsServiceException, SdkClientException, DynamoDbException {
		
		TraceContext ctx = traceDynamoDbStart("updateItem", updateItemRequest.tableName());
		final TraceContext fCtx = ctx;
		
		OBJECT<Throwable> thr = new OBJECT<>();
		UpdateItemResponse res = null;
		try {
			// Same OriginMethod entry as putItem and deleteItem.
			res = OriginMethod.callDynamoDbUpdateItemException();
			return res;
		} catch(Throwable t) {
			thr.value = t;
			throw t;
		} finally {
			traceDynamoDbEnd(fCtx, res, thr.value);
		}
	}

	public UpdateTableResponse updateTable(UpdateTableRequest updateTableRequest)
			throws ResourceInUseException, ResourceNotFoundException, LimitExceededException,
			InternalServerErrorException, AwsServiceException, SdkClientException, DynamoDbException {
		
		TraceContext ctx = traceDynamoDbStart("updateTable", updateTableRequest.tableName());
		final TraceContext fCtx = ctx;
		
		OBJECT<Throwable> thr = new OBJECT<>();
		UpdateTableResponse res = null;
		try {
			// Same OriginMethod entry as deleteTable.
			res = OriginMethod.callDynamoDbUpdateTableException();
			return res;
		} catch(Throwable t) {
			thr.value = t;
			throw t;
		} finally {
			traceDynamoDbEnd(fCtx, res, thr.value);
		}
	}
	
	/**
	 * Returns null when no configuration is set. The start hook then fails on u.getPort(), logs
	 * the error and stores no call.
	 */
	private URI getEndpoint() {
        return clientConfiguration != null
               ? clientConfiguration.option(SdkClientOption.ENDPOINT)
               : null;
    }
	
	private TraceContext traceDynamoDbStart(String typeMethod, String tableName) {
		// Null when the thread has no active trace. In that case nothing is recorded and null is
		// returned, which also makes the end hook do nothing.
		TraceContext ctx =  TraceContextManager.getLocalContext();
		
		try {
		
			if(ctx != null) {
				
				URI u = getEndpoint();
				// URI.getPort gives -1 when the endpoint names no port, and that is recorded as 0;
				// e.g. an https endpoint with no explicit port yields 0, not 443.
				int port = u.getPort() < 0 ? 0 : u.getPort();
				String path = u.getPath();
				
				// An endpoint made of only scheme and host has an empty path, which is recorded as
				// "/".
				if(path == null || path.length() == 0)
					path = "/";
				
				StringBuilder pathNameBuilder = new StringBuilder();
				// Builds path@method(table); e.g. path "/", method "query" and table "Orders" give
				// "/@query(Orders)". A null or empty table name drops the parentheses.
				pathNameBuilder.append(path).append("@").append(typeMethod);
				if(tableName != null && tableName.length() > 0) {
					pathNameBuilder.append("(").append(tableName).append(")");
				}
				
				HttpCallSpec spec = new HttpCallSpec();
				spec.driver = "DynamoDB";
				spec.host = u.getHost();
				spec.port = port;
				spec.url = pathNameBuilder.toString();
				
				// Copied only when non-null; otherwise spec keeps its default stepId.
				Long stepId = TraceContext.getNextCallerStepId();
	            if (stepId != null) {
	                spec.stepId = stepId;
	            }
				
				// Stored even when the slot holds another pending call, so the end hook ends this
				// call and not that one. The end hook clears the slot after ending the call.
				ctx.option = TxHttpC.startHttpCall(spec);
			}
		} catch(Throwable t) {
			// Any tracing failure, including a null endpoint, is logged and swallowed so the
			// operation itself still runs.
			Logger.println("dynamodb", t);
		}
		
		// Returned even after a failure above, so the end hook still receives the context.
		return ctx;		
	}
	
	private void traceDynamoDbEnd(TraceContext ctx, DynamoDbResponse dynamoDbResponse, Throwable thr) {
		
		// A null context means no trace was active at start, so there is nothing to end.
		if(ctx != null) {
			
			try {
				int statusCode = 0;
				String statusText = null;
				// Only a call that returned leaves a response. Its status is read only when the
				// SDK response is an SdkHttpFullResponse; otherwise 0 is kept.
				if(dynamoDbResponse != null && dynamoDbResponse.sdkHttpResponse() instanceof SdkHttpFullResponse) {
					
					SdkHttpFullResponse sdkHttpFullResponse = (SdkHttpFullResponse)dynamoDbResponse.sdkHttpResponse();
					statusCode = sdkHttpFullResponse.statusCode();
					// Status text is fetched only for codes 400 and up; for e.g. 200 it stays
					// null.
					if(statusCode >= 400) 
						statusText = dynamoDbResponse.sdkHttpResponse().statusText().orElse(null);
				}
				
				// Ends only the call the start hook stored. A null slot means the start hook
				// failed before storing one.
				if(ctx.option != null) {
					HttpcContext hCtx = (HttpcContext)ctx.option;
					TxHttpC.endHttpCall(hCtx, statusCode, statusText, thr);
					// Cleared so that a later end on the same context cannot end this finished
					// call again.
					ctx.option = null;
				}
				
			} catch(Throwable t) {
				// Logged and swallowed so a tracing error never replaces the operation's result or
				// its exception.
				Logger.println("dynamodb", t);
			}
		}
	}
}
