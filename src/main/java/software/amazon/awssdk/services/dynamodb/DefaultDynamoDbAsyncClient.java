/*
 * Traces asynchronous DynamoDB operations as outgoing HTTP calls. Each public operation starts a
 * call record on the thread's trace context, gets its future from OriginMethod.call(), and returns
 * that future chained with a callback that ends the record. traceDynamoDBAsyncStart builds the
 * call description from the client endpoint, the operation name and, where the request has one,
 * the table name, and stores the started call in ctx.option. weaveConsume must run right after the
 * start, because it captures that stored call at once. Tracing errors are caught and logged rather
 * than thrown to the caller.
 */
package software.amazon.awssdk.services.dynamodb;

import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import software.amazon.awssdk.core.client.config.SdkClientConfiguration;
import software.amazon.awssdk.core.client.config.SdkClientOption;
import software.amazon.awssdk.http.SdkHttpFullResponse;
import software.amazon.awssdk.services.dynamodb.model.BatchGetItemRequest;
import software.amazon.awssdk.services.dynamodb.model.BatchGetItemResponse;
import software.amazon.awssdk.services.dynamodb.model.BatchWriteItemRequest;
import software.amazon.awssdk.services.dynamodb.model.BatchWriteItemResponse;
import software.amazon.awssdk.services.dynamodb.model.CreateTableRequest;
import software.amazon.awssdk.services.dynamodb.model.CreateTableResponse;
import software.amazon.awssdk.services.dynamodb.model.DeleteItemRequest;
import software.amazon.awssdk.services.dynamodb.model.DeleteItemResponse;
import software.amazon.awssdk.services.dynamodb.model.DeleteTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DeleteTableResponse;
import software.amazon.awssdk.services.dynamodb.model.DynamoDbResponse;
import software.amazon.awssdk.services.dynamodb.model.GetItemRequest;
import software.amazon.awssdk.services.dynamodb.model.GetItemResponse;
import software.amazon.awssdk.services.dynamodb.model.ListTablesRequest;
import software.amazon.awssdk.services.dynamodb.model.ListTablesResponse;
import software.amazon.awssdk.services.dynamodb.model.PutItemRequest;
import software.amazon.awssdk.services.dynamodb.model.PutItemResponse;
import software.amazon.awssdk.services.dynamodb.model.QueryRequest;
import software.amazon.awssdk.services.dynamodb.model.QueryResponse;
import software.amazon.awssdk.services.dynamodb.model.ScanRequest;
import software.amazon.awssdk.services.dynamodb.model.ScanResponse;
import software.amazon.awssdk.services.dynamodb.model.UpdateItemRequest;
import software.amazon.awssdk.services.dynamodb.model.UpdateItemResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
final class DefaultDynamoDbAsyncClient {

    /**
     * Read only by getEndpoint; when it is null the endpoint is null too.
     */
    private SdkClientConfiguration clientConfiguration;

    public CompletableFuture<BatchGetItemResponse> batchGetItem(BatchGetItemRequest batchGetItemRequest) {
        // Passes null as the table name, so the traced url carries only the operation name, for
        // example "/@batchGetItem".
        TraceContext ctx = traceDynamoDBAsyncStart("batchGetItem", null);
        TraceContext traceCtx = ctx;
        CompletableFuture<BatchGetItemResponse> res = (CompletableFuture<BatchGetItemResponse>) OriginMethod.call();
        // whenComplete returns a new future, and that is what the caller gets. It completes with
        // the same result or exception once the callback has run.
        return res.whenComplete(weaveConsume(traceCtx));
    }

    public CompletableFuture<BatchWriteItemResponse> batchWriteItem(BatchWriteItemRequest batchWriteItemRequest) {
        TraceContext ctx = traceDynamoDBAsyncStart("batchWriteItem", null);
        TraceContext traceCtx = ctx;
        CompletableFuture<BatchWriteItemResponse> res = (CompletableFuture<BatchWriteItemResponse>) OriginMethod.call();
        return res.whenComplete(weaveConsume(traceCtx));
    }

    public CompletableFuture<CreateTableResponse> createTable(CreateTableRequest createTableRequest) {
        // Table-scoped operations pass the request's table name, which becomes part of the url,
        // for example "/@createTable(Orders)".
        TraceContext ctx = traceDynamoDBAsyncStart("createTable", createTableRequest.tableName());
        TraceContext traceCtx = ctx;
        CompletableFuture<CreateTableResponse> res = (CompletableFuture<CreateTableResponse>) OriginMethod.call();
        return res.whenComplete(weaveConsume(traceCtx));
    }

    public CompletableFuture<DeleteItemResponse> deleteItem(DeleteItemRequest deleteItemRequest) {
        TraceContext ctx = traceDynamoDBAsyncStart("deleteItem", deleteItemRequest.tableName());
        TraceContext traceCtx = ctx;
        CompletableFuture<DeleteItemResponse> res = (CompletableFuture<DeleteItemResponse>) OriginMethod.call();
        return res.whenComplete(weaveConsume(traceCtx));
    }

    public CompletableFuture<DeleteTableResponse> deleteTable(DeleteTableRequest deleteTableRequest) {
        TraceContext ctx = traceDynamoDBAsyncStart("deleteTable", deleteTableRequest.tableName());
        TraceContext traceCtx = ctx;
        CompletableFuture<DeleteTableResponse> res = (CompletableFuture<DeleteTableResponse>) OriginMethod.call();
        return res.whenComplete(weaveConsume(traceCtx));
    }

    public CompletableFuture<GetItemResponse> getItem(GetItemRequest getItemRequest) {
        TraceContext ctx = traceDynamoDBAsyncStart("getItem", getItemRequest.tableName());
        TraceContext traceCtx = ctx;
        CompletableFuture<GetItemResponse> res = (CompletableFuture<GetItemResponse>) OriginMethod.call();
        return res.whenComplete(weaveConsume(traceCtx));
    }

    public CompletableFuture<ListTablesResponse> listTables(ListTablesRequest listTablesRequest) {
        // listTables names no table, so the url ends at "@listTables".
        TraceContext ctx = traceDynamoDBAsyncStart("listTables", null);
        TraceContext traceCtx = ctx;
        CompletableFuture<ListTablesResponse> res = (CompletableFuture<ListTablesResponse>) OriginMethod.call();
        return res.whenComplete(weaveConsume(traceCtx));
    }

    public CompletableFuture<PutItemResponse> putItem(PutItemRequest putItemRequest) {
        TraceContext ctx = traceDynamoDBAsyncStart("putItem", putItemRequest.tableName());
        TraceContext traceCtx = ctx;
        CompletableFuture<PutItemResponse> res = (CompletableFuture<PutItemResponse>) OriginMethod.call();
        return res.whenComplete(weaveConsume(traceCtx));
    }

    public CompletableFuture<QueryResponse> query(QueryRequest queryRequest) {
        TraceContext ctx = traceDynamoDBAsyncStart("query", queryRequest.tableName());
        TraceContext traceCtx = ctx;
        CompletableFuture<QueryResponse> res = (CompletableFuture<QueryResponse>) OriginMethod.call();
        return res.whenComplete(weaveConsume(traceCtx));
    }

    public CompletableFuture<ScanResponse> scan(ScanRequest scanRequest) {
        TraceContext ctx = traceDynamoDBAsyncStart("scan", scanRequest.tableName());
        TraceContext traceCtx = ctx;
        CompletableFuture<ScanResponse> res = (CompletableFuture<ScanResponse>) OriginMethod.call();
        return res.whenComplete(weaveConsume(traceCtx));
    }

    public CompletableFuture<UpdateItemResponse> updateItem(UpdateItemRequest updateItemRequest) {
        TraceContext ctx = traceDynamoDBAsyncStart("updateItem", updateItemRequest.tableName());
        TraceContext traceCtx = ctx;
        CompletableFuture<UpdateItemResponse> res = (CompletableFuture<UpdateItemResponse>) OriginMethod.call();
        return res.whenComplete(weaveConsume(traceCtx));
    }

    private URI getEndpoint() {
        // The endpoint comes from the SDK client option ENDPOINT in the configuration.
        return clientConfiguration != null ? clientConfiguration.option(SdkClientOption.ENDPOINT) : null;
    }

    private TraceContext traceDynamoDBAsyncStart(String typeMethod, String tableName) {
        // A null context means no trace is active on this thread. Nothing is recorded, null is
        // returned, and the callback built from it does nothing.
        TraceContext ctx = TraceContextManager.getLocalContext();

        try {
            if (ctx != null) {
                URI endpoint = getEndpoint();
                // URI.getPort returns -1 when the URI has no explicit port, and that is stored as
                // 0.
                int port = endpoint.getPort() < 0 ? 0 : endpoint.getPort();

                String path = endpoint.getPath();
                // An endpoint with an empty or absent path is traced under "/", so every url
                // starts with a path.
                if (path == null || path.length() == 0) {
                    path = "/";
                }
                StringBuilder pathNameBuilder = new StringBuilder();
                // Traced as path@operation(table). With path "/", operation "query" and table
                // "Orders" this gives "/@query(Orders)". An empty table name is treated like null
                // and adds no parentheses.
                pathNameBuilder.append(path).append("@").append(typeMethod);
                if (tableName != null && tableName.length() > 0) {
                    pathNameBuilder.append("(").append(tableName).append(")");
                }

                HttpCallSpec spec = new HttpCallSpec();

                spec.driver = "DynamoDB";
                spec.host = endpoint.getHost();
                spec.port = port;
                spec.url = pathNameBuilder.toString();

                // The spec's step id is set only when a next caller step id is available;
                // otherwise it keeps its default.
                Long stepId = TraceContext.getNextCallerStepId();
                if (stepId != null){
                    spec.stepId = stepId;
                }

                // hands the call context to weaveConsume, which keeps it until the future completes
                ctx.option = TxHttpC.startHttpCall(spec);
            }

        } catch (Throwable t) {
            // Any failure here is logged and ctx is still returned, so the DynamoDB operation
            // itself goes ahead untraced.
            Logger.println("dynamodb-async", t);
        }

        return ctx;
    }

    /**
     * Builds the completion callback that ends the pending call just stored on ctx. It does
     * nothing when ctx is null.
     */
    private BiConsumer<DynamoDbResponse, Throwable> weaveConsume(TraceContext ctx) {
        // Captured when the callback is built, right after the start stored it. Reading ctx.option
        // inside the callback could instead see a call started later by another operation on the
        // same context.
        final Object started = ctx != null ? ctx.option : null;

        return new BiConsumer<DynamoDbResponse, Throwable>() {
            @Override
            public void accept(DynamoDbResponse dynamoDbResponse, Throwable thr) {
                if (ctx != null) {
                    try {
                        // These defaults stay when the future failed, so the response is null, or
                        // when the response is not a full HTTP response.
                        int statusCode = 0;
                        String statusText = null;

                        if (dynamoDbResponse != null && dynamoDbResponse.sdkHttpResponse() instanceof SdkHttpFullResponse) {
                            SdkHttpFullResponse sdkHttpFullResponse = (SdkHttpFullResponse) dynamoDbResponse.sdkHttpResponse();
                            statusCode = sdkHttpFullResponse.statusCode();
                            // Status text is kept only for error codes. A 200 yields (200, null);
                            // a 400 yields its status text if the response has one, else null.
                            if (statusCode >= 400) {
                                statusText = dynamoDbResponse.sdkHttpResponse().statusText().orElse(null);
                            }
                        }

                        // Ends this callback's own call, even when a later call has taken the
                        // slot, and frees the slot only if it still holds that call.
                        if (started != null) {
                            // The cast holds for the value TxHttpC.startHttpCall returned. Any
                            // other type throws, and the catch below logs it.
                            HttpcContext hCtx = (HttpcContext) started;
                            // thr is null on success and carries the failure otherwise, so failed
                            // operations end with status 0 and the exception.
                            TxHttpC.endHttpCall(hCtx, statusCode, statusText, thr);
                            // The reference comparison clears the slot only if no later call has
                            // replaced this one, so a newer pending call is left in place.
                            if (ctx.option == started) ctx.option = null;
                        }

                    } catch (Throwable t) {
                        // A failure while ending the call is only logged, so the caller's future
                        // still completes normally.
                        Logger.println("dynamodb-async", t);
                    }
                }
            }
        };
    }
}
