/*
 * Runs the service as a whole and checks each path through it. Results arriving on the
 * inference-result queue are stored, and upload confirmations mark a single stored result
 * uploaded. The GET answers the newest uploaded result with two download URLs fetched from
 * stackbase, and the multipart POST is relayed to stackbase. Two resource registrations reach the
 * IAM exchange, and a service call is recorded as an observation. Every test starts with an empty
 * repository and a new mock stackbase bound to the service's RestTemplate, so stored data and
 * expectations never carry over, and queue tests poll with Awaitility because listeners run
 * asynchronously.
 */
package inc.sdt.blokworks;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import inc.sdt.blokworks.application.TransportService;
import inc.sdt.blokworks.infrastructure.nosql.FromResource;
import inc.sdt.blokworks.infrastructure.nosql.HistogramPlotResource;
import inc.sdt.blokworks.infrastructure.nosql.InferenceResultDocument;
import inc.sdt.blokworks.infrastructure.nosql.InferenceResultRepository;
import inc.sdt.blokworks.infrastructure.nosql.ResultResource;
import inc.sdt.blokworks.presentation.data.UpdateInferenceResultRequest;
import inc.sdt.blokworks.presentation.data.UploadPathResource;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationHandler;

import jakarta.servlet.ServletException;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Declarables;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.mock.http.client.MockClientHttpRequest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;

/**
 * The service as Spring joins it, on the RabbitMQ broker at localhost, with MongoDB served
 * in-process by mongo-java-server and stackbase answered by MockRestServiceServer.
 */
@SpringBootTest(properties = {"iam.enabled=true", "management.zipkin.tracing.export.enabled=false"})
@AutoConfigureMockMvc
class BlokworksTransportServiceApplicationTests {

  // Static, so the server exists before the @DynamicPropertySource method asks it for a connection
  // string while the context is being built.
  static final MongoServer MONGO = new MongoServer(new MemoryBackend());

  // Non-durable and exclusive: RabbitMQ lets only the declaring connection read it and deletes it
  // when that connection closes, so registrations from an earlier run are not left waiting in it.
  static final Queue IAM_QUEUE = new Queue("iam-registrations-test", false, true, false);

  // Static and copy-on-write because the handler bean adds to it from whichever thread stops an
  // observation while a test reads it; it gathers names across every test sharing the context.
  static final List<String> OBSERVED = new CopyOnWriteArrayList<>();

  // Prefix of the download-url request the service should send; tests append a filename, such as
  // origin-20.png for the document stored at timestamp 20.
  static final String DOWNLOAD_URL = "http://localhost:8090/v1/contents/download-url?bucket=images&path=/&filename=";

  @DynamicPropertySource
  static void mongo(DynamicPropertyRegistry registry) {

    // bindAndGetConnectionString binds the in-memory server to a free local port; the appended
    // /blokworks names the database the service uses.
    String uri = MONGO.bindAndGetConnectionString() + "/blokworks";
    registry.add("spring.data.mongodb.uri", () -> uri);
  }

  @TestConfiguration
  static class Listeners {

    @Bean
    Declarables iamRegistrations(
        @Value("${iam.amqp.exchange}") String exchange,
        @Value("${iam.amqp.routing-key}") String routingKey) {

      TopicExchange iam = new TopicExchange(exchange);
      // The binding uses the service's own exchange name and routing key, so each registration it
      // publishes to that exchange is also routed into IAM_QUEUE for the test to read.
      return new Declarables(iam, IAM_QUEUE, BindingBuilder.bind(IAM_QUEUE).to(iam).with(routingKey));
    }

    @Bean
    ObservationHandler<Observation.Context> observedNames() {

      return new ObservationHandler<>() {
        @Override
        public boolean supportsContext(Observation.Context context) {
          // Accepting every context means any observation that stops is recorded, not only service
          // calls.
          return true;
        }

        @Override
        public void onStop(Observation.Context context) {
          // A context with no contextual name adds null, which the list accepts.
          OBSERVED.add(context.getContextualName());
        }
      };
    }
  }

  @Autowired
  MockMvc mockMvc;

  @Autowired
  RabbitTemplate rabbitTemplate;

  // The bean the service calls stackbase through; binding the mock server to it in setUp replaces
  // its request factory, so those calls reach the mock instead of the network.
  @Autowired
  RestTemplate restTemplate;

  @Autowired
  InferenceResultRepository repository;

  @Autowired
  TransportService transportService;

  // Taken from the same properties the service reads, so published messages land on the queues its
  // listeners consume.
  @Value("${spring.rabbitmq.template.inference-result.queue}")
  String inferenceResultQueue;

  @Value("${spring.rabbitmq.template.uploaded-inference-result.queue}")
  String uploadedInferenceResultQueue;

  MockRestServiceServer stackbase;

  @BeforeEach
  void setUp() {

    // Documents are keyed by timestamp (the message with timestamp 1 is found by findById(1L)), so
    // clearing keeps ids and newest-result lookups from seeing other tests' data.
    this.repository.deleteAll();
    // A fresh server per test resets expectations; where none are set, any stackbase request has
    // nothing to match and fails.
    this.stackbase = MockRestServiceServer.bindTo(this.restTemplate).build();
  }

  @Test
  void inferenceResultMessageIsStoredNotUploaded() {

    // Timestamp 1 is the id looked up below; hist y has one value fewer than x, and the stored x
    // must still keep all three.
    publish(this.inferenceResultQueue, """
        {"timestamp": 1, "from": {"bucket": "images", "filename": "origin.png"}, "type": "particle",
         "result": {"timestamp": 2, "count": 2, "sizes": [0.5, 1.5], "filename": "result.png",
                    "hist": {"x": [1, 2, 3], "y": [4, 5]}}}""");

    // Polls until the listener has stored document 1 or Awaitility's default timeout runs out,
    // then hands back the document.
    InferenceResultDocument saved = await().until(() -> this.repository.findById(1L).orElse(null), d -> d != null);
    // A result arriving by queue starts out not uploaded; only an upload confirmation changes
    // that.
    assertThat(saved.isUploaded()).isFalse();
    assertThat(saved.getFrom()).isEqualTo(new FromResource("images", "origin.png"));
    assertThat(saved.getResult().filename()).isEqualTo("result.png");
    assertThat(saved.getResult().hist().x()).containsExactly(1f, 2f, 3f);
  }

  @Test
  void uploadConfirmationMarksOnlyItsResultUploaded() {

    // Two pending results whose result filenames differ, so the second one shows the confirmation
    // updates by filename and not every document.
    this.repository.save(document(1, "a.png", false));
    this.repository.save(document(2, "b.png", false));

    // An unknown filename is swallowed: the listener goes on with the next message.
    publish(this.uploadedInferenceResultQueue, "{\"to\": {\"bucket\": \"images\", \"path\": \"/\", \"filename\": \"unknown.png\"}}");
    publish(this.uploadedInferenceResultQueue, "{\"to\": {\"bucket\": \"images\", \"path\": \"/\", \"filename\": \"a.png\"}}");

    // The confirmation names a.png, the result filename of document 1.
    await().until(() -> this.repository.findById(1L).orElseThrow().isUploaded());
    assertThat(this.repository.findById(2L).orElseThrow().isUploaded()).isFalse();
  }

  @Test
  void getAnswersNewestUploadedResultWithDownloadUrls() throws Exception {

    // Timestamp 30 is newest but not uploaded, so the answer must be 20, the newest among uploaded
    // results only.
    this.repository.save(document(10, "old.png", true));
    this.repository.save(document(20, "new.png", true));
    this.repository.save(document(30, "pending.png", false));
    // The origin URL is requested with document 20's from filename and the result URL with its
    // result filename; MockRestServiceServer expects them in this order by default.
    this.stackbase.expect(requestTo(DOWNLOAD_URL + "origin-20.png"))
        .andRespond(withSuccess("{\"downloadUrl\": \"http://files/origin-20.png\"}", MediaType.APPLICATION_JSON));
    this.stackbase.expect(requestTo(DOWNLOAD_URL + "new.png"))
        .andRespond(withSuccess("{\"downloadUrl\": \"http://files/new.png\"}", MediaType.APPLICATION_JSON));

    // particleSizeRatio pairs hist x [1,2,3] with y [4,5] by index and stops at the shorter array,
    // giving two points, of which point 1 is (2, 5).
    this.mockMvc.perform(get("/blokworks/v1/transport/inference/results"))
        .andExpect(status().isOk())
        .andExpect(jsonPath("$.originImage.downloadUrl").value("http://files/origin-20.png"))
        .andExpect(jsonPath("$.latestResult.downloadUrl").value("http://files/new.png"))
        .andExpect(jsonPath("$.latestResult.timestamp").value(20))
        .andExpect(jsonPath("$.latestResult.particleSizeRatio.length()").value(2))
        .andExpect(jsonPath("$.latestResult.particleSizeRatio[1].x").value(2.0))
        .andExpect(jsonPath("$.latestResult.particleSizeRatio[1].y").value(5.0));
    // Fails if either download-url request was never made.
    this.stackbase.verify();
  }

  @Test
  void getFailsWithNothingUploaded() {

    // The only stored result is pending, so there is no uploaded result to answer with.
    this.repository.save(document(30, "pending.png", false));

    // The NoSuchElementException escapes the controller, and MockMvc rethrows it wrapped in
    // ServletException instead of answering with a status.
    ServletException thrown = assertThrows(ServletException.class,
        () -> this.mockMvc.perform(get("/blokworks/v1/transport/inference/results")));
    assertThat(thrown).hasRootCauseInstanceOf(NoSuchElementException.class);
  }

  @Test
  void postRelaysBothFilesAndUploadPathToStackbase() throws Exception {

    // Reads the raw multipart body: each file keeps its part name and original filename, and the
    // request part is re-serialized compactly, in bucket, path, filename order.
    this.stackbase.expect(requestTo("http://localhost:8090/v1/inference/results"))
        .andExpect(method(HttpMethod.POST))
        .andExpect(request -> assertThat(((MockClientHttpRequest) request).getBodyAsString())
            .contains("name=\"resultImage\"; filename=\"result.png\"", "PNGDATA")
            .contains("name=\"resultJson\"; filename=\"result.json\"", "{\"count\":2}")
            .contains("name=\"request\"", "{\"bucket\":\"images\",\"path\":\"/results\",\"filename\":\"origin.png\"}"))
        .andRespond(withSuccess("{\"resultImageDownloadUrl\": \"http://files/result.png\"}", MediaType.APPLICATION_JSON));

    this.mockMvc.perform(multipart("/blokworks/v1/transport/inference/results")
            .file(new MockMultipartFile("resultImage", "result.png", "image/png", "PNGDATA".getBytes()))
            .file(new MockMultipartFile("resultJson", "result.json", "application/json", "{\"count\":2}".getBytes()))
            .file(new MockMultipartFile("request", "", "application/json",
                "{\"bucket\": \"images\", \"path\": \"/results\", \"filename\": \"origin.png\"}".getBytes())))
        .andExpect(status().isCreated());
    this.stackbase.verify();
  }

  @Test
  void postWithMissingPartIsRejectedWithoutCallingStackbase() throws Exception {

    // resultJson is left out and the request part holds only a bucket; the service must answer
    // 400.
    this.mockMvc.perform(multipart("/blokworks/v1/transport/inference/results")
            .file(new MockMultipartFile("resultImage", "result.png", "image/png", "PNGDATA".getBytes()))
            .file(new MockMultipartFile("request", "", "application/json", "{\"bucket\": \"images\"}".getBytes())))
        .andExpect(status().isBadRequest());
    // No expectations were set, so this passes only if nothing expected was left unmet.
    this.stackbase.verify();
  }

  @Test
  void bothResourceMappingsAreRegisteredWithIam() {

    Set<String> names = new HashSet<>();
    // One registration per resource mapping; each receive waits up to 10 seconds and returns null
    // on timeout, which the next assertion turns into a failure.
    for (int i = 0; i < 2; i++) {
      Message message = this.rabbitTemplate.receive(IAM_QUEUE.getName(), 10_000);
      assertThat(message).isNotNull();
      assertThat(message.getMessageProperties().<String>getHeader("Command")).isEqualTo("CREATE");
      // Bodies are gathered in a set, so the two anyMatch checks below pass only if both
      // registration names are present.
      names.add(new String(message.getBody(), StandardCharsets.UTF_8));
    }
    assertThat(names).anyMatch(body -> body.contains("\"name\":\"Add_Inference_Results\"") && body.contains("\"method\":\"POST\""))
        .anyMatch(body -> body.contains("\"name\":\"Get_Inference_Results\"") && body.contains("\"applicationName\":\"blokworks-transport-service\""));
  }

  @Test
  void observedBeanCallProducesObservation() {

    // A filename no document has; the call must return without throwing for its observation to be
    // stopped and recorded.
    this.transportService.updateInferenceResult(new UpdateInferenceResultRequest(new UploadPathResource("images", "/", "none.png")));

    // The contextual name is the implementation's class and method, and contains is used because
    // OBSERVED also holds names from other tests.
    assertThat(OBSERVED).contains("DefaultTransportService#updateInferenceResult");
  }

  private void publish(String queue, String json) {

    MessageProperties properties = new MessageProperties();
    // Marks the bytes as JSON so a JSON message converter on the listener side will read them.
    properties.setContentType(MessageProperties.CONTENT_TYPE_JSON);
    // The queue name is passed as the routing key.
    this.rabbitTemplate.send(queue, new Message(json.getBytes(StandardCharsets.UTF_8), properties));
  }

  // The timestamp doubles as the id, and the origin file is origin-<timestamp>.png in images.
  private static InferenceResultDocument document(long timestamp, String filename, boolean uploaded) {

    // The same histogram, x [1,2,3] with y [4,5], that the GET test reads back as two points.
    HistogramPlotResource hist = new HistogramPlotResource(new float[] {1, 2, 3}, new float[] {4, 5});
    return new InferenceResultDocument(timestamp, new FromResource("images", "origin-" + timestamp + ".png"), "particle",
        new ResultResource(timestamp, 3, new float[] {0.5f}, filename, hist), uploaded);
  }
}
