/*
 * Spring Data derives both queries from the method names. One finds the newest document whose
 * uploaded flag is true. The other looks up a document by the nested result filename, and both
 * return an empty Optional when nothing matches.
 */
package inc.sdt.blokworks.infrastructure.nosql;

import io.micrometer.observation.annotation.Observed;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;

@Observed
public interface InferenceResultRepository extends MongoRepository<InferenceResultDocument, Long> {

  Optional<InferenceResultDocument> findTopByUploadedIsTrueOrderByTimestampDesc();

  Optional<InferenceResultDocument> findByResultFilename(String resultFilename);
}
