package me.tenyears.futureline.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import me.tenyears.common.request.ApiResponse;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

	/** A page of feeds as the backend sends it: a dream with its user, and a plan under "timeline". */
	private static final String FEEDS = "{\"code\":0,\"success\":true,\"hasMore\":true,\"data\":["
			+ "{\"dream\":{\"id\":7,\"title\":\"sail\",\"isLiked\":true,\"isFollowing\":true,\"stats\":{\"nLikes\":2},"
			+ "\"user\":{\"id\":3,\"username\":\"ann\",\"relationship\":{\"isFollowing\":true,\"isFollower\":false}}}},"
			+ "{\"timeline\":{\"id\":9,\"text\":\"step\",\"isLiked\":false,\"dream\":{\"id\":7}}}]}";

	@Test
	public void feedListParsesAsTheApiLayerDoesAndBeansRoundTrip() {
		ApiResponse<List<Feed>> response = JSON.parseObject(FEEDS, new TypeReference<ApiResponse<List<Feed>>>() {});
		assertTrue(response.success());
		assertTrue(response.isHasMore());
		assertEquals(2, response.count());

		Feed dreamFeed = response.getData().get(0);
		assertTrue(dreamFeed.isDream());
		Dream dream = (Dream) dreamFeed.getData();
		assertTrue(dream.isLiked());
		assertTrue(dream.isFollowing());
		assertEquals(2, dreamFeed.getStats().getNLikes());
		assertEquals("ann", dreamFeed.getUser().getUsername());
		assertTrue(dreamFeed.getUser().getRelationship().isFollowing());

		Feed planFeed = response.getData().get(1);
		assertTrue(planFeed.isPlan());
		assertEquals(7, planFeed.getFeedDreamId());
		assertFalse(dreamFeed.isSameFeed(planFeed));

		// Written and read again (drafts and the session are kept as JSON): the is-flags keep
		// their wire names, and the nested user comes back.
		String json = JSON.toJSONString(dream);
		assertTrue(json, json.contains("\"isLiked\":true"));
		Dream again = JSON.parseObject(json, Dream.class);
		assertTrue(again.isLiked());
		assertTrue(again.isFollowing());
		assertTrue(again.getUser().getRelationship().isFollowing());
		assertFalse(again.getUser().getRelationship().isFollower());
		assertEquals(2, again.getStats().getNLikes());
	}
}
