package com.talnetor.examinationtreasure.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.talnetor.examinationtreasure.AppHost;
import com.talnetor.examinationtreasure.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.LocalDateTime;

@RunWith(RobolectricTestRunner.class)
public class VideoCourseTest {

    @Before
    public void setUp() {
        AppHost.resetStatics();
    }

    private static AppHost home() {
        AppHost host = AppHost.home(1);
        host.tap("视频");
        host.settle(1500);
        return host;
    }

    private static Player player(AppHost host) {
        return ((PlayerView) host.top().findViewById(R.id._player_view)).getPlayer();
    }

    private static String uri(Player player) {
        return player.getCurrentMediaItem().playbackProperties.uri.toString();
    }

    @Test
    public void freeEpisodePlaysInBothQualitiesAndLockedOneAsksToBuy() {
        AppHost host = home();
        host.tap("信息系统项目管理师精讲班");
        host.settle(2000);
        host.tap("课程介绍");
        host.tap("课程目录");
        host.tap("信息与信息化的基本概念");
        host.settle(1000);
        Player player = player(host);
        assertTrue(uri(player), uri(player).endsWith("/video/1/1-1-sd.mp4"));
        assertTrue(player.getPlayWhenReady());

        // paused at 4 s (as the controller's pause and time bar leave it), 1080p goes on from there in HD
        player.pause();
        player.seekTo(4000);
        host.tap("全屏");
        host.tap("540p");
        host.tap("1080p 高清");
        host.settle(2000);
        assertTrue(uri(player), uri(player).endsWith("/video/1/1-1-hd.mp4"));
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertEquals(4000, player.getCurrentPosition());
        host.tap("倍速");
        host.tap("1.5x");
        host.settle(500);
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0f);

        host.back();   // leaves full screen, not the page
        assertTrue(host.screen(), host.screen().contains("课程目录"));
        host.tap("新一代信息技术");
        assertTrue(host.screen(), host.screen().contains("开通视频课程服务"));
        assertTrue(uri(player), uri(player).endsWith("-hd.mp4"));
        host.tap("下次再说");
        host.back();
        host.settle(1000);
        assertFalse(host.screen(), host.screen().contains("课程目录"));
    }

    @Test
    public void offerPriceCountsDownToTheOfferEndElseNormalPrice() {
        AppHost host = home();
        host.tap("信息系统项目管理师论文专项");   // offer ended
        host.settle(2000);
        String screen = host.screen();
        assertTrue(screen, screen.contains("￥198.0") && screen.contains("原价￥298.0，优惠-100.0元"));
        assertFalse(screen, screen.contains("优惠时间"));
        host.back();
        host.settle(1000);

        host.tap("信息系统项目管理师精讲班");   // offer until 2030-12-31 23:59:59
        host.settle(2000);
        long days = Duration.between(LocalDateTime.now(), LocalDateTime.of(2030, 12, 31, 23, 59, 59)).toDays();
        screen = host.screen();
        assertTrue(screen, screen.contains("￥248.0") && screen.contains("原价￥598.0，活动优惠-350.0元"));
        assertTrue(screen, screen.contains("优惠时间" + days + "天"));
    }
}
