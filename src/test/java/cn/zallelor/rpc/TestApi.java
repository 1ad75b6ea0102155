package cn.zallelor.rpc;

import cn.zallelor.siriuspro.error.MsgException;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The API that the transport tests call, with its implementation.
 */
public interface TestApi {

    String hello(String name);

    long twice(long n);

    Point move(Point point, double dx);

    void fail();

    @Data
    @Accessors(chain = true)
    class Point {
        private double x;
        private String label;
    }

    class Service implements TestApi {
        @Override
        public String hello(String name) {
            return "hi " + name;
        }

        @Override
        public long twice(long n) {
            return n * 2;
        }

        @Override
        public Point move(Point point, double dx) {
            return point.setX(point.getX() + dx);
        }

        @Override
        public void fail() {
            throw new MsgException(500, "bad thing");
        }

        /** Public, but not part of TestApi, so no call may reach it. */
        public String internal() {
            return "internal";
        }
    }
}
