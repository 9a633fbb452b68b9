// Stand-in for the telemetry collector: an OTLP gRPC receiver on localhost:4317 that refuses a request
// without an api-key header, and records the names of the spans and metrics that arrive and prints
// them. `main` runs it by itself.
package standin

import io.grpc.Metadata
import io.grpc.Server
import io.grpc.ServerCall
import io.grpc.ServerCallHandler
import io.grpc.ServerInterceptor
import io.grpc.Status
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.stub.StreamObserver
import io.opentelemetry.proto.collector.metrics.v1.ExportMetricsServiceRequest
import io.opentelemetry.proto.collector.metrics.v1.ExportMetricsServiceResponse
import io.opentelemetry.proto.collector.metrics.v1.MetricsServiceGrpc
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceResponse
import io.opentelemetry.proto.collector.trace.v1.TraceServiceGrpc
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

object OtlpCollector {
  val spans = CopyOnWriteArrayList<String>()
  val metrics = CopyOnWriteArrayList<String>()

  private fun <T> StreamObserver<T>.reply(response: T) {
    onNext(response)
    onCompleted()
  }

  private val apiKey = Metadata.Key.of("api-key", Metadata.ASCII_STRING_MARSHALLER)

  fun start(port: Int = 4317): Server = NettyServerBuilder.forAddress(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
    .intercept(object : ServerInterceptor {
      override fun <Q, R> interceptCall(call: ServerCall<Q, R>, headers: Metadata, next: ServerCallHandler<Q, R>): ServerCall.Listener<Q> {
        if (headers.get(apiKey) != null) return next.startCall(call, headers)
        call.close(Status.UNAUTHENTICATED.withDescription("no api-key"), Metadata())
        return object : ServerCall.Listener<Q>() {}
      }
    })
    .addService(object : TraceServiceGrpc.TraceServiceImplBase() {
      override fun export(request: ExportTraceServiceRequest, response: StreamObserver<ExportTraceServiceResponse>) {
        request.resourceSpansList.flatMap { it.instrumentationLibrarySpansList }.flatMap { it.spansList }.forEach { spans += it.name.also { println("span $it") } }
        response.reply(ExportTraceServiceResponse.getDefaultInstance())
      }
    })
    .addService(object : MetricsServiceGrpc.MetricsServiceImplBase() {
      override fun export(request: ExportMetricsServiceRequest, response: StreamObserver<ExportMetricsServiceResponse>) {
        request.resourceMetricsList.flatMap { it.instrumentationLibraryMetricsList }.flatMap { it.metricsList }.forEach { metrics += it.name.also { println("metric $it") } }
        response.reply(ExportMetricsServiceResponse.getDefaultInstance())
      }
    })
    .build().start()

  @JvmStatic
  fun main(args: Array<String>) {
    start().awaitTermination()
  }
}
