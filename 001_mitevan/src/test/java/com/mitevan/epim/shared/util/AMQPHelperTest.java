package com.mitevan.epim.shared.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mitevan.epim.shared.model.BmasterRepository;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import org.junit.Test;

/** Store-item actions sent through the RabbitMQ broker on 127.0.0.1 (guest/guest) to a queue of the test's own. */
public class AMQPHelperTest {

    /**
     * A repository with only its id and staging/production indicator set, which is all the send
     * reads in this test.
     */
    private static BmasterRepository repository(long id, long stagingProductionInd) {
        BmasterRepository r = new BmasterRepository();
        r.setMasterRepositoryId(id);
        r.setStagingProductionInd(stagingProductionInd);
        return r;
    }

    @Test
    public void productionItemsAreSentAndArchiveItemsIgnored() throws Exception {
        // A queue name unique to the run, so no earlier message can be read.
        String queue = "amqphelpertest-" + System.nanoTime();
        // These are static fields, so they stay set for anything else that uses AMQPHelper later
        // in the same JVM.
        AMQPHelper.amqpConnectionString = "guest:guest@127.0.0.1";
        AMQPHelper.amqpQueueName = queue;
        AMQPHelper.ignoreProduction = "false";
        AMQPHelper.ignoreArchive = null;

        AMQPHelper.getInstance().sendStoreItemAction(1, repository(3L, 3L), 30L);
        AMQPHelper.getInstance().sendStoreItemAction(1, repository(2L, 2L), 20L);

        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            try {
                GetResponse first = null;
                // Polls up to 50 times, 100 ms apart, because delivery is asynchronous; basicGet
                // returns null while the queue is empty.
                for (int i = 0; i < 50 && first == null; i++) {
                    first = channel.basicGet(queue, true);
                    if (first == null) {
                        Thread.sleep(100);
                    }
                }
                // The body encodes the action (1), the repository id (2) and the item id (20) from
                // the second send. A null first gives null, so the comparison fails with a
                // message.
                assertEquals("{ \"a\":1,\"r\":2,\"i\":20}", first == null ? null : new String(first.getBody()));
                // The first send (repository 3, item 30) left nothing in the queue.
                assertNull(channel.basicGet(queue, true));
            } finally {
                // Deletes the queue even when an assertion fails.
                channel.queueDelete(queue);
            }
        }
    }
}
