// Stand-in for the host's Jackson factory, which this project cannot have.
package internal.osp.common.json.jackson;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

public class ObjectMapperFactory {
	public static ObjectReader newReaderInstance(Class<?> type) {
		return new ObjectMapper().readerFor(type);
	}
}
